/*
 * Zero-argument callback that forwards each invocation to the navigator's back.
 */
package com.bririlia.demo.ui.screens.support

import com.bririlia.demo.ui.navigation.Navigator

private class SupportFormBackAction(private val navigator: Navigator) : () -> Unit {
    override fun invoke() { navigator.back() }
}
