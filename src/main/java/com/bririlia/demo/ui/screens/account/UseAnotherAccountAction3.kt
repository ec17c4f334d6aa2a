/*
 * A third separate type forwarding to useAnotherAccount; it is equal only to instances of its own
 * type.
 */
package com.bririlia.demo.ui.screens.account

private data class UseAnotherAccountAction3(private val viewModel: AccountAccessViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.useAnotherAccount()
    }
}
