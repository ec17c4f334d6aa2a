/*
 * Serializable request body for a simulation: scenario, intensity, chat history, finish flag and
 * optional region.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be left out; kotlinx.serialization omits default values when encoding
 * unless the format is configured otherwise.
 */
@Serializable
data class SimulationRequestDto(
    val scenario: String,

    val intensity: String,

    // Historial del chat
    val messages: List<MessageDto> = emptyList(),

    val finish: Boolean = false,

    val region: String? = null
)
