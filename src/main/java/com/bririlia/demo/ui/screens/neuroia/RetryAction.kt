/*
 * Callback that calls retry on the view model, taking no arguments.
 */
package com.bririlia.demo.ui.screens.neuroia

internal class RetryAction(
    private val viewModel: NeuroIaChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
