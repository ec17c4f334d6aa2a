/*
 * Events the account screen reacts to once each: go back, or restart the app.
 */
package com.bririlia.demo.ui.screens.account

internal sealed interface AccountEvent {
    data object Back : AccountEvent
    data object Restart : AccountEvent
}
