/*
 * A chat message stored as JSON, where decoding fills in the default origin, safety, reply target,
 * status and sources when they are absent.
 */
package com.bririlia.demo.data.network.dto

import com.bririlia.demo.core.model.SourceReference
import kotlinx.serialization.Serializable

/**
 * Only id, role, content and createdAt lack defaults, so decoding fails if any of them is missing.
 */
@Serializable
data class StoredMessageDto(
    val id: String,
    val role: String,
    val content: String,
    val origin: String = "MODEL",
    val safety: MessageSafetyDto = MessageSafetyDto(),
    val replyTo: String? = null,
    val status: String = "delivered",
    val createdAt: String,
    val sources: List<SourceReference> = emptyList()
)
