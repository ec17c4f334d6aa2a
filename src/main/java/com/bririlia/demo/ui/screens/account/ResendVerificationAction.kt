/*
 * A callback that forwards each call to resendVerification; instances wrapping the same view model
 * compare equal.
 */
package com.bririlia.demo.ui.screens.account

private data class ResendVerificationAction(private val viewModel: AccountAccessViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.resendVerification()
    }
}
