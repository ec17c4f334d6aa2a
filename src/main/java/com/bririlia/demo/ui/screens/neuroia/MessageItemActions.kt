/*
 * Draws the chat message at a lazy list index as a bubble. Retry goes to the view model only for
 * the last message, and only while nothing is being sent.
 */
package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.ui.components.ChatBubble

private class MessageItemActions(
  private val items: List<ChatMessage>,
  private val lastMessageId: String?,
  private val vm: NeuroIaChatViewModel,
  private val state: State<ChatUiState>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val message = items[index]
    val isLastMessage = message.messageId == lastMessageId
    // Reading state.value here recomposes this item when the sending flag changes.
    val isSending = state.value.sending
    // Retry is only offered on the last message while nothing is being sent.
    val onRetry: (() -> Unit)? =
      if (isLastMessage && !isSending) {
        // Keyed on vm, so the bubble gets the same function reference across recompositions.
        remember(vm) { vm::retry }
      } else {
        null
      }
    ChatBubble(
      message = message,
      onRetry = onRetry,
    )
  }
}
