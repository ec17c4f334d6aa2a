/*
 * Callback that asks the view model to discard the captured message by its messageId.
 */
package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.core.model.ChatMessage

internal class DiscardMessageAction(
    private val vm: NeuroIaChatViewModel,
    private val message: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        vm.discard(message.messageId)
    }
}
