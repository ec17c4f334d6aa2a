/*
 * Holds the identifiers of a sent message and its optional reply, with nullable timestamps and a
 * replayed flag.
 */
package com.bririlia.demo.data.repository

data class TurnReceipt(
    val conversationId: String,
    val messageId: String,
    val messageCreatedAt: Long?,
    val replyId: String?,
    val replyCreatedAt: Long?,
    val replayed: Boolean,
)
