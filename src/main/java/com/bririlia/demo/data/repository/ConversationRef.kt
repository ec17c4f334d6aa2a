/*
 * Holds a conversation ID and a message ID together as one value.
 */
package com.bririlia.demo.data.repository

data class ConversationRef(
    val conversationId: String,
    val messageId: String,
)
