/*
 * Holds per-response metadata decoded with kotlinx.serialization; every field has a default, so
 * JSON missing a key still decodes.
 */
package com.bririlia.demo.data.network.dto

import com.bririlia.demo.core.model.SourceReference
import kotlinx.serialization.Serializable

/**
 * When the key is absent, generated becomes true, sources becomes an empty list, and every other
 * field becomes null.
 */
@Serializable
data class MetaDto(
    val generated: Boolean = true,
    val provider: String? = null,
    val model: String? = null,
    val latencyMs: Long? = null,
    val tokensPerSecond: Double? = null,
    val requestId: String? = null,
    val sources: List<SourceReference> = emptyList(),
)
