/*
 * Wraps navigator.back() in a () -> Unit, so it can be passed as a callback.
 */
package com.bririlia.demo.ui.screens.journal

import com.bririlia.demo.ui.navigation.Navigator

@Suppress("FunctionNaming")
internal class JournalDetailBackAction(private val navigator: Navigator) : () -> Unit {
    override fun invoke() = navigator.back()
}
