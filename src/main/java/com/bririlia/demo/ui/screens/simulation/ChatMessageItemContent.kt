package com.bririlia.demo.ui.screens.simulation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.ui.components.ChatBubble

@Composable
internal fun ChatMessageItemContent(
    items: List<ChatMessage>,
    state: State<SimulationUiState>,
    index: Int,
) {
    // Throws if index is outside items. The label check compares against the state's last message
    // using equals, not the index.
    val message = items[index]
    // Once the simulation has finished, its closing message is labelled as Psico Care itself
    // instead of the simulated character.
    ChatBubble(
        message,
        assistantName = if (state.value.finished && message == state.value.messages.lastOrNull()) {
            "Psico Care"
        } else {
            "Psico Care \u00b7 personaje"
        },
    )
}
