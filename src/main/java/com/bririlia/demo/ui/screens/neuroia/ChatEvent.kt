package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.core.model.SupportResource

sealed interface ChatEvent {
    /**
     * Text to speak. cameraNote stays false unless the sender sets it.
     */
    data class Speak(
        val text: String,
        val cameraNote: Boolean = false,
    ) : ChatEvent

    /** Asks the UI to open the safety view with [resources]. */
    data class OpenSafety(val resources: List<SupportResource>) : ChatEvent
}
