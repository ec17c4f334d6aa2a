package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

// ── DTOs de chat ─────────────────────────────────────────────────────────────

/**
 * Un mensaje en el formato JSON que espera el backend.
 * [role]    — rol del autor del mensaje
 * [content] — texto del mensaje
 */
@Serializable
data class MessageDto(
    val role: String,
    val content: String
)
