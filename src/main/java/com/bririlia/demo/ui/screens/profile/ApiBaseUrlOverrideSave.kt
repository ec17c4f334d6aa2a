/*
 * Saves the API base URL override from a Compose state into container settings when invoked,
 * storing a null value as an empty string.
 */
package com.bririlia.demo.ui.screens.profile

import androidx.compose.runtime.MutableState

import com.bririlia.demo.AppContainer

import kotlinx.coroutines.CoroutineScope

internal class ApiBaseUrlOverrideSave(
    private val container: AppContainer,
    private val apiOverrideState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        container.settings.setApiBaseUrlOverride(apiOverrideState.value.orEmpty())
    }
}
