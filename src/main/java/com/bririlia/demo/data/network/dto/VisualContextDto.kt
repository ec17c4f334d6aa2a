/*
 * Serializable person-presence flags; multiplePeople falls back to false when decoded input omits
 * it.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class VisualContextDto(
    val personPresent: Boolean,
    val multiplePeople: Boolean = false
)
