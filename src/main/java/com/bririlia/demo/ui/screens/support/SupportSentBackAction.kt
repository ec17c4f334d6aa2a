/*
 * Zero-argument callback that navigates back through the held navigator when invoked.
 */
package com.bririlia.demo.ui.screens.support

import com.bririlia.demo.ui.navigation.Navigator

private class SupportSentBackAction(private val navigator: Navigator) : () -> Unit {
    override fun invoke() { navigator.back() }
}
