/*
 * Draws one chat list row as a ChatBubble, looked up by index.
 */
package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.ui.components.ChatBubble

internal class ChatMessageItem(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry reached here must be a ChatMessage; any other type makes this cast throw.
        val message = items[index] as ChatMessage
        ChatBubble(
            message = message,
        )
    }
}
