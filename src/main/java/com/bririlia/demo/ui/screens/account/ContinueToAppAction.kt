/*
 * A callback that forwards each call to continueToApp; instances wrapping the same view model
 * compare equal.
 */
package com.bririlia.demo.ui.screens.account

private data class ContinueToAppAction(private val viewModel: AccountAccessViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.continueToApp()
    }
}
