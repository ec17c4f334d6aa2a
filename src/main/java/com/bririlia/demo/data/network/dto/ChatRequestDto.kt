package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

// ── Request ───────────────────────────────────────────────────────────────────

@Serializable
data class ChatRequestDto(
    val mode: String,
    val messages: List<MessageDto> = emptyList(),
    val summary: String? = null,
    val context: ChatContextDto? = null,
    val conversation: ConversationRefDto? = null,
    val region: String? = null,
    val privateMode: Boolean? = null
)
