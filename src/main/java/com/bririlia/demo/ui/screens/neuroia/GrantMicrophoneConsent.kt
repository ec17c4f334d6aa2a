/*
 * Sets microphone consent to granted in the container's settings, suspending until that settings
 * call completes.
 */
package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.local.preferences.ConsentState

/** Concede el consentimiento de micrófono. */
internal suspend fun grantMicrophoneConsent(container: AppContainer) {
    container.settings.setMicrophoneConsent(ConsentState.GRANTED)
}
