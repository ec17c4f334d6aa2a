/*
 * Serializable message record; absent safety fields decode as NORMAL and none, and an absent
 * replyTo decodes as null.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppendMessageDto(
    val id: String,
    val role: String,
    val content: String,
    val origin: String,
    val safetyLevel: String = "NORMAL",
    val safetyAction: String = "none",
    val replyTo: String? = null,
)
