/*
 * Stores GRANTED as the microphone consent state through the container's settings, as a suspending
 * call.
 */
package com.bririlia.demo.ui.screens.simulation

import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.local.preferences.ConsentState

internal suspend fun grantMicrophoneConsent(container: AppContainer) {
    container.settings.setMicrophoneConsent(ConsentState.GRANTED)
}
