/*
 * Serializable value pairing two required strings, id and messageId.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either is missing.
 */
@Serializable
data class ConversationRefDto(
    val id: String,
    val messageId: String,
)
