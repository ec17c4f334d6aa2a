/*
 * Carries one memory entry through kotlinx serialization; all seven fields, including both
 * timestamps, are required strings.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MemoryDto(
    val id: String,
    val kind: String,
    val value: String,
    val provenance: String,
    val scope: String,
    val createdAt: String,
    val expiresAt: String,
)
