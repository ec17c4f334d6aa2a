/*
 * Records visual analysis consent in container settings when invoked, turning the boolean captured
 * at construction into a consent state: true becomes GRANTED, false becomes DECLINED.
 */
package com.bririlia.demo.ui.screens.profile

import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.local.preferences.ConsentState

import kotlinx.coroutines.CoroutineScope

internal class VisualAnalysisConsentUpdate(
    private val container: AppContainer,
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        container.settings.setVisualAnalysisConsent(
            if (enabled) ConsentState.GRANTED else ConsentState.DECLINED,
        )
    }
}
