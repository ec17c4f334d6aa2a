/*
 * A callback that forwards each call to useAnotherAccount; instances wrapping the same view model
 * compare equal.
 */
package com.bririlia.demo.ui.screens.account

private data class UseAnotherAccountAction(private val viewModel: AccountAccessViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.useAnotherAccount()
    }
}
