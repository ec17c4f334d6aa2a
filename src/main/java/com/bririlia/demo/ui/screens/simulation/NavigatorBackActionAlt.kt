/*
 * Same behavior as NavigatorBackAction: invoking it calls back on the wrapped navigator.
 */
package com.bririlia.demo.ui.screens.simulation

import com.bririlia.demo.ui.navigation.Navigator

internal class NavigatorBackActionAlt(private val navigator: Navigator) : () -> Unit {
    override fun invoke() {
        navigator.back()
    }
}
