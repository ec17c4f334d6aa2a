/*
 * Sets presence consent to granted, then visual-analysis consent to declined, one after the other,
 * through the container's settings.
 */
package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.local.preferences.ConsentState

internal suspend fun grantPresenceDeclineVisualConsent(container: AppContainer) {
    container.settings.setPresenceConsent(ConsentState.GRANTED)
    container.settings.setVisualAnalysisConsent(ConsentState.DECLINED)
}
