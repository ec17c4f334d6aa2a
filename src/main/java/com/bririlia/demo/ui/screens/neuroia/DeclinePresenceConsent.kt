/*
 * Stores a declined presence consent through the container's settings; the call suspends, so run
 * it from a coroutine.
 */
package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.local.preferences.ConsentState

/** Declina el consentimiento de presencia. */
internal suspend fun declinePresenceConsent(container: AppContainer) {
    container.settings.setPresenceConsent(ConsentState.DECLINED)
}
