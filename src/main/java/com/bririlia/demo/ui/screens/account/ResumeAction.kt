/*
 * A callback that forwards each call to resume; instances wrapping the same view model compare
 * equal.
 */
package com.bririlia.demo.ui.screens.account

private data class ResumeAction(private val viewModel: AccountAccessViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.resume()
    }
}
