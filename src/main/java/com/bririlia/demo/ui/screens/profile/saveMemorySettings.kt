/*
 * Sends the enabled flag as a MemorySettingsDto; unlike the forget calls, the response is not
 * checked.
 */
package com.bririlia.demo.ui.screens.profile

import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.network.dto.MemorySettingsDto

internal suspend fun saveMemorySettings(container: AppContainer, enabled: Boolean) {
    val api = container.apiClient.api()
    api.memorySettings(MemorySettingsDto(enabled))
}
