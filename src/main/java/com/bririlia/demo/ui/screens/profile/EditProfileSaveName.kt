/*
 * Saves the edited profile name into container settings, then steps the navigator back only after
 * the suspend save call has returned.
 */
package com.bririlia.demo.ui.screens.profile

import androidx.compose.runtime.MutableState

import com.bririlia.demo.AppContainer
import com.bririlia.demo.ui.navigation.Navigator

import kotlinx.coroutines.CoroutineScope

internal class EditProfileSaveName(
    private val container: AppContainer,
    private val navigator: Navigator,
    private val nameState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null name is stored as an empty string.
        container.settings.setProfileName(nameState.value.orEmpty())
        navigator.back()
    }
}
