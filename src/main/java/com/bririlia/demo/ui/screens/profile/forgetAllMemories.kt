/*
 * Calls forgetMemories and throws IllegalStateException through check on an unsuccessful response.
 */
package com.bririlia.demo.ui.screens.profile

import com.bririlia.demo.AppContainer

internal suspend fun forgetAllMemories(container: AppContainer) {
    val api = container.apiClient.api()
    check(api.forgetMemories().isSuccessful)
}
