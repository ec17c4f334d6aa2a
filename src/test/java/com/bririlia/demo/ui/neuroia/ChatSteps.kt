package com.bririlia.demo.ui.neuroia

import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive

/** From the launcher to the NeuroIA chat of the anonymous profile: onboarding, Home, the chat tile. */
internal fun AppSession.openChat() {
    onboard()
    tap("Hablar con NeuroIA")
}

/** Types [text] into the chat's input and taps send. */
internal fun AppSession.send(text: String) {
    type("Escribe tu mensaje", text)
    tap("Enviar mensaje")
}

/** The messages stored on this phone for the newest general conversation. */
internal fun AppSession.storedMessages(): List<ChatMessage> = drive {
    container.conversations.messages(container.conversations.latestOrNew(NeuroIaMode.GENERAL_SUPPORT).id)
}
