package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.local.preferences.ConsentState

/** Concede el consentimiento de presencia y, si se ofrece análisis, también el de análisis visual. */
internal suspend fun grantPresenceAndVisualConsent(
    container: AppContainer,
    offerAnalysis: Boolean,
) {
    container.settings.setPresenceConsent(ConsentState.GRANTED)
    // When no analysis is offered, the stored visual analysis consent is kept, not declined.
    if (offerAnalysis) {
        container.settings.setVisualAnalysisConsent(ConsentState.GRANTED)
    }
}
