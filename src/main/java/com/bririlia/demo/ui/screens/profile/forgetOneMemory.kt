/*
 * Deletes one memory by id; an unsuccessful response throws IllegalStateException through check,
 * which reaches callers such as saveNewMemory.
 */
package com.bririlia.demo.ui.screens.profile

import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.network.dto.MemoryDto

internal suspend fun forgetOneMemory(container: AppContainer, memory: MemoryDto) {
    val api = container.apiClient.api()
    check(api.forgetMemory(memory.id).isSuccessful)
}
