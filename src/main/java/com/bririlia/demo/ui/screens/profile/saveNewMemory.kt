/*
 * Saves the draft kind and value, deletes the memory being corrected if the response still lists
 * it, then empties the draft and leaves edit mode.
 */
package com.bririlia.demo.ui.screens.profile

import androidx.compose.runtime.MutableState
import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.network.dto.MemoryDto
import com.bririlia.demo.data.network.dto.SaveMemoryDto

internal suspend fun saveNewMemory(
    container: AppContainer,
    kind: MutableState<String>,
    value: MutableState<String>,
    editing: MutableState<MemoryDto?>,
) {
    val api = container.apiClient.api()
    val saved = api.saveMemory(SaveMemoryDto(kind.value, value.value))
    // A correction replaces the memory it started from, unless the server already dropped it.
    editing.value?.takeIf { old -> saved.memories.any { it.id == old.id } }?.let { forgetOneMemory(container, it) }

    // Reached only if the save and any delete succeed; a throw leaves the draft untouched.
    value.value = ""
    editing.value = null
}
