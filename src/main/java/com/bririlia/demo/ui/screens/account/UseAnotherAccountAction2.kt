/*
 * Forwards to useAnotherAccount as well, but as a separate type, so it never equals the other such
 * callbacks.
 */
package com.bririlia.demo.ui.screens.account

private data class UseAnotherAccountAction2(private val viewModel: AccountAccessViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.useAnotherAccount()
    }
}
