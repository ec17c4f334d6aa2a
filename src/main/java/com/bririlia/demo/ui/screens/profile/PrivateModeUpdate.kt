/*
 * Stores the private-mode flag through the container's settings, passing it through unchanged.
 */
package com.bririlia.demo.ui.screens.profile

import com.bririlia.demo.AppContainer

internal suspend fun updatePrivateMode(container: AppContainer, enabled: Boolean) {
    container.settings.setPrivateMode(enabled)
}
