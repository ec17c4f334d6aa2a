package com.bririlia.demo.ui.screens.profile

import androidx.compose.runtime.MutableState
import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.network.dto.MemoriesDto

/**
 * Delegates to memoryRefresh with the same arguments.
 */
private suspend fun reloadMemories(
    container: AppContainer,
    data: MutableState<MemoriesDto?>,
    notice: MutableState<String?>,
) = memoryRefresh(container, data, notice)
