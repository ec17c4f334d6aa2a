/*
 * A callback that forwards each call to retryConfirmation; instances wrapping the same view model
 * compare equal.
 */
package com.bririlia.demo.ui.screens.account

private data class RetryConfirmationAction(private val viewModel: AccountAccessViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.retryConfirmation()
    }
}
