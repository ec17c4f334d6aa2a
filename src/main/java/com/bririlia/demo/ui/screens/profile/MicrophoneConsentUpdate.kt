/*
 * Maps a yes or no microphone answer onto a stored consent state: true becomes GRANTED, false
 * becomes DECLINED.
 */
package com.bririlia.demo.ui.screens.profile

import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.local.preferences.ConsentState

internal suspend fun updateMicrophoneConsent(container: AppContainer, granted: Boolean) {
    container.settings.setMicrophoneConsent(
        if (granted) ConsentState.GRANTED else ConsentState.DECLINED,
    )
}
