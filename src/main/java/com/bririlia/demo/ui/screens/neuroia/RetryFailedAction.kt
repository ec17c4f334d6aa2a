/*
 * Callback with the same body as RetryAction: it calls viewModel.retry.
 */
package com.bririlia.demo.ui.screens.neuroia

internal class RetryFailedAction(
    private val viewModel: NeuroIaChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
