/*
 * Serializable value holding a scenario string, which is JOB_INTERVIEW when none is given.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SimulationSetup(val scenario: String = "JOB_INTERVIEW")
