/*
 * Serializable record of one conversation; title and summary may be missing when decoded.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ConversationDto(
    val id: String,
    val mode: String,
    val title: String = "",
    val createdAt: String,
    val updatedAt: String,
    val summary: String? = null
)
