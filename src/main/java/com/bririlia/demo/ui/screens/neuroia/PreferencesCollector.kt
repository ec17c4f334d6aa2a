/*
 * Folds each preferences emission into the view model's chat state. Private mode is compared with
 * the state's recorded value, which only the reset branch rewrites, while demo mode and spoken
 * responses are copied on every emission.
 */
package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.data.local.preferences.AppPreferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Applies preference changes to the chat state. Toggling private mode after the
 * screen has loaded starts a fresh conversation with the camera companion off.
 */
internal class PreferencesCollector(private val viewModel: NeuroIaChatViewModel) : FlowCollector<AppPreferences> {
    override suspend fun emit(value: AppPreferences) {
        val before = viewModel._state.value
        // Before the screen has loaded, a differing private mode is not applied here, so
        // state.privateMode keeps its earlier value.
        if (before.loaded && value.privateMode != before.privateMode) {
            viewModel.setCameraCompanion(false)
            viewModel.conversation = viewModel.conversations.newConversation(viewModel.mode)
            viewModel.summary = ""
            viewModel._state.update {
                it.copy(
                    conversationId = viewModel.conversation.id,
                    messages = emptyList(),
                    privateMode = value.privateMode,
                    sending = false,
                    presenceNotes = emptyList()
                )
            }
        }
        // Runs after any reset, so both settings apply either way.
        viewModel._state.update {
            it.copy(
                demoMode = value.demoMode,
                spokenResponses = value.spokenResponses
            )
        }
    }
}
