/*
 * A no-argument callback object that calls the navigator's back action when invoked.
 */
package com.bririlia.demo.ui.screens.simulation

import com.bririlia.demo.ui.navigation.Navigator

internal class NavigatorBackAction(private val navigator: Navigator) : () -> Unit {
    override fun invoke() {
        navigator.back()
    }
}
