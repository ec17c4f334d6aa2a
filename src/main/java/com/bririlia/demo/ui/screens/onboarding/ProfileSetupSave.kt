/*
 * Stores the entered profile name in settings, then calls onContinue.
 */
package com.bririlia.demo.ui.screens.onboarding

import androidx.compose.runtime.MutableState
import com.bririlia.demo.AppContainer

internal suspend fun saveProfileSetup(
    container: AppContainer,
    onContinue: () -> Unit,
    name: MutableState<String>,
) {
    // The current value is saved as is, even when empty.
    container.settings.setProfileName(name.value)
    onContinue()
}
