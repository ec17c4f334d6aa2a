/*
 * Also calls send, which returns early while a submission is Sending.
 */
package com.bririlia.demo.ui.screens.support

private class SupportFormSendAltAction(private val viewModel: SupportFormViewModel) : () -> Unit {
    override fun invoke() { viewModel.send() }
}
