/*
 * Stores the user's acceptance of the terms in settings, then calls onAccepted.
 */
package com.bririlia.demo.ui.screens.onboarding

import com.bririlia.demo.AppContainer

internal suspend fun acceptCommitment(container: AppContainer, onAccepted: () -> Unit) {
    container.settings.acceptTerms()
    onAccepted()
}
