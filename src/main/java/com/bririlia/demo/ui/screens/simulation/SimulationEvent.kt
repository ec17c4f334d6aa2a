/*
 * Events from the simulation: Spoken carries text, and OpenSafety carries the support resources to
 * show.
 */
package com.bririlia.demo.ui.screens.simulation

import com.bririlia.demo.core.model.SupportResource

internal sealed interface SimulationEvent {
    data class Spoken(val text: String) : SimulationEvent
    data class OpenSafety(val resources: List<SupportResource>) : SimulationEvent
}
