/*
 * Holds a decoded simulation reply. Every field except reply has a default, so the JSON may leave
 * those fields out.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SimulationResponseDto(
    val reply: String,
    val finished: Boolean = false,
    val interrupted: Boolean = false,
    val safety: SafetyDto = SafetyDto(),
    val meta: MetaDto = MetaDto()
)
