/*
 * Records the user's refusal by storing the DECLINED microphone consent state in the container's
 * settings.
 */
package com.bririlia.demo.ui.screens.simulation

import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.local.preferences.ConsentState

internal suspend fun declineMicrophoneConsent(container: AppContainer) {
    container.settings.setMicrophoneConsent(ConsentState.DECLINED)
}
