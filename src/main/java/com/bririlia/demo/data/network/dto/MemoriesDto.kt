package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Stored memory facts. Missing fields fall back to the defaults below;
 * `available` is treated as true when absent.
 */
@Serializable
data class MemoriesDto(
    val enabled: Boolean = false,
    val retentionDays: Int = 90,
    val memories: List<MemoryDto> = emptyList(),
    val available: Boolean = true,
)
