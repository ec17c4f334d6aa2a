/*
 * Serializable receipt pairing a message id with an optional reply id, their timestamps as
 * strings, and a replayed flag.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class TurnReceiptDto(
    val id: String,
    val messageId: String,
    val messageCreatedAt: String? = null,
    val replyId: String? = null,
    val replyCreatedAt: String? = null,
    val replayed: Boolean = false,
)
