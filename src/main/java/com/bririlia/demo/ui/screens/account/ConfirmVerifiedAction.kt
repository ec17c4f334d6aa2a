/*
 * A callback that forwards each call to confirmVerified; instances wrapping the same view model
 * compare equal.
 */
package com.bririlia.demo.ui.screens.account

private data class ConfirmVerifiedAction(private val viewModel: AccountAccessViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.confirmVerified()
    }
}
