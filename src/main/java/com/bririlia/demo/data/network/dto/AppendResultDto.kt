package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/** Resultado de un append. */
@Serializable
data class AppendResultDto(
    val conversation: ConversationDto? = null,
    val stored: Int = 0,
    val conflicts: Int = 0,
)
