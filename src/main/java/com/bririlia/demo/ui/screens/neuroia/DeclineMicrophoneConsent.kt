/*
 * Records a declined microphone consent in the container's settings, suspending until that
 * settings call returns.
 */
package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.local.preferences.ConsentState

/** Declina el consentimiento de micrófono. */
internal suspend fun declineMicrophoneConsent(container: AppContainer) {
    container.settings.setMicrophoneConsent(ConsentState.DECLINED)
}
