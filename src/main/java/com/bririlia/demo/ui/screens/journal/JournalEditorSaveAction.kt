/*
 * Turns viewModel.save() into a () -> Unit; each call requests one save.
 */
package com.bririlia.demo.ui.screens.journal

@Suppress("FunctionNaming")
internal class JournalEditorSaveAction(private val viewModel: JournalEditorViewModel) : () -> Unit {
    override fun invoke() = viewModel.save()
}
