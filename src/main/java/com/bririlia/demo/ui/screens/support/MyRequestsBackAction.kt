/*
 * Zero-argument callback whose invocation calls back on the held navigator.
 */
package com.bririlia.demo.ui.screens.support

import com.bririlia.demo.ui.navigation.Navigator

private class MyRequestsBackAction(private val navigator: Navigator) : () -> Unit {
    override fun invoke() { navigator.back() }
}
