/*
 * Callback that asks the view model to prepare a MISUNDERSTANDING repair for the captured message,
 * passing its messageId.
 */
package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.core.model.ChatMessage

internal class RepairMisunderstandingAction(
    private val vm: NeuroIaChatViewModel,
    private val message: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        vm.prepareRepair(message.messageId, ConversationRepair.MISUNDERSTANDING)
    }
}
