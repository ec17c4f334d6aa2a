/*
 * Saves an optional mood choice and, when reached from onboarding, marks onboarding complete
 * before calling onDone.
 */
package com.bririlia.demo.ui.screens.onboarding

import androidx.compose.runtime.MutableState
import com.bririlia.demo.AppContainer

internal suspend fun saveMoodCheckIn(
    fromOnboarding: Boolean,
    container: AppContainer,
    onDone: () -> Unit,
    selected: MutableState<String?>,
) {
    // A null selection skips the mood write, but onDone still runs.
    selected.value?.let { container.settings.setLastMood(it) }
    if (fromOnboarding) container.settings.completeOnboarding()
    onDone()
}
