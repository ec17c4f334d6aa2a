/*
 * Flow collector that answers each emitted id by navigating to the exposure-step achievement
 * route.
 */
package com.bririlia.demo.ui.screens.exposure

import com.bririlia.demo.ui.navigation.Achievement
import com.bririlia.demo.ui.navigation.Navigator

import kotlinx.coroutines.flow.FlowCollector

internal class ExposureStepAchievementCollector(
    private val navigator: Navigator,
) : FlowCollector<Long> {
    /**
     * The route does not depend on the id's value.
     */
    override suspend fun emit(id: Long) {
        navigator.go(Achievement("EXPOSURE_STEP"))
    }
}
