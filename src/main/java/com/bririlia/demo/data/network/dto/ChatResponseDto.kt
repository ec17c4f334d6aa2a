/*
 * Serializable shape of a chat response body, decoded with kotlinx.serialization.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Only reply and mode are required; other absent fields take their declared defaults.
 */
@Serializable
data class ChatResponseDto(
    val reply: String,
    val mode: String,
    val safety: SafetyDto = SafetyDto(),
    val summary: String? = null,
    val meta: MetaDto = MetaDto(),
    val conversation: TurnReceiptDto? = null,
)
