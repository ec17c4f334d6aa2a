/*
 * Holds the simulation screen's whole state as one immutable value; only scenario and intensity
 * must be given, and every other field starts empty, false, zero or null. ChatMessageItemContent
 * checks finished and the last message to pick a bubble's label.
 */
package com.bririlia.demo.ui.screens.simulation

import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.SimulationIntensity
import com.bririlia.demo.core.model.SimulationScenario
import com.bririlia.demo.core.model.SupportResource
import com.bririlia.demo.data.network.ApiError

internal data class SimulationUiState(
    val scenario: SimulationScenario,
    val intensity: SimulationIntensity,
    val messages: List<ChatMessage> = emptyList(),
    val sending: Boolean = false,
    val finished: Boolean = false,
    val interrupted: Boolean = false,
    val error: ApiError? = null,
    val resources: List<SupportResource> = emptyList(),
    val answers: Int = 0,
    val activityId: Long? = null
)
