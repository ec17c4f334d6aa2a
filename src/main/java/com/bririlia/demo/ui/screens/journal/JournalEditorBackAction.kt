/*
 * Exposes navigator.back() as a plain function value; each invocation navigates back once.
 */
package com.bririlia.demo.ui.screens.journal

import com.bririlia.demo.ui.navigation.Navigator

@Suppress("FunctionNaming")
internal class JournalEditorBackAction(private val navigator: Navigator) : () -> Unit {
    override fun invoke() = navigator.back()
}
