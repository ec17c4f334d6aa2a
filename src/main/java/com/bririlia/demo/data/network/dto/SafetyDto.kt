/*
 * Serializable safety status that nests ResourceDto entries; every field has a default, so missing
 * keys still decode.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SafetyDto(
    val level: String = "NORMAL",
    val action: String = "none",
    val region: String? = null,
    val resources: List<ResourceDto> = emptyList()
)
