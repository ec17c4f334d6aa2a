package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Spoken version of the simulation; same two string arguments as [SimulationChat].
 */
@Serializable
data class VoicePractice(val scenario: String, val intensity: String)
