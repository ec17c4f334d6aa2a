/*
 * Handles simulation events by acting only on OpenSafety and ignoring all others, including
 * Spoken.
 */
package com.bririlia.demo.ui.screens.simulation

import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.SafetyHandoff
import com.bririlia.demo.ui.navigation.SafetyScreenRoute
import kotlinx.coroutines.flow.FlowCollector

internal class SafetyEventCollector(private val navigator: Navigator) :
    FlowCollector<SimulationEvent> {

    override suspend fun emit(value: SimulationEvent) {
        if (value is SimulationEvent.OpenSafety) {
            // The resources are stored in SafetyHandoff before navigating, so they are already set
            // when the safety route opens.
            SafetyHandoff.resources.value = value.resources
            navigator.go(SafetyScreenRoute(true))
        }
    }
}
