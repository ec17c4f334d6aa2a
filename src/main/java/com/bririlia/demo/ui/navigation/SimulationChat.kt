/*
 * Serializable value pairing a scenario with an intensity, both kept as unvalidated strings.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SimulationChat(val scenario: String, val intensity: String)
