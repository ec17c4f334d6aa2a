package com.bririlia.demo.ui.navigation

import com.bririlia.demo.AppContainer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Opens [Home] when onboarding has been completed, otherwise navigates to [Welcome].
 *
 * A failure while reading the preferences is treated as "not completed" and falls back to
 * [Welcome]; cancellation is rethrown.
 */
suspend fun routeByOnboarding(
    container: AppContainer,
    navigator: Navigator,
) {
    val completed =
        try {
            // Reads only the first emitted value, so later preference changes never re-route.
            container.settings.preferences.first().hasCompletedOnboarding
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            false
        }
    if (completed) {
        navigator.reset(Home)
    } else {
        navigator.go(Welcome)
    }
}
