/*
 * Stores the hands-free flag captured at construction in container settings each time this suspend
 * action runs.
 */
package com.bririlia.demo.ui.screens.profile

import com.bririlia.demo.AppContainer

import kotlinx.coroutines.CoroutineScope

internal class HandsFreeUpdate(
    private val container: AppContainer,
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        container.settings.setHandsFree(enabled)
    }
}
