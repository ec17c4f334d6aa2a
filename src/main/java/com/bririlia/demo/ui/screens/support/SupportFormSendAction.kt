/*
 * Callback forwarding to send, which ignores invalid forms and in-flight submissions.
 */
package com.bririlia.demo.ui.screens.support

private class SupportFormSendAction(private val viewModel: SupportFormViewModel) : () -> Unit {
    override fun invoke() { viewModel.send() }
}
