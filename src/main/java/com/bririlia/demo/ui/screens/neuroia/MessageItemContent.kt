/*
 * Draws the chat message at a lazy list index as a plain bubble with no retry action.
 */
package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.ui.components.ChatBubble

private class MessageItemContent(private val items: List<ChatMessage>) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val message = items[index]
    ChatBubble(message = message)
  }
}
