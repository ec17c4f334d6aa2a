package com.bririlia.demo.ui.neuroia

import com.bririlia.demo.testing.AppSession
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversation history (J5), reached from the chat: list, new chat, open, delete. */
@RunWith(RobolectricTestRunner::class)
class ConversationHistoryTest {

    @Test
    fun historyListsOpensAndDeletesAConversation() = AppSession().use { s ->
        s.openChat()
        s.send("Quiero hablar de mi semana")
        s.expect("Dices: «Quiero hablar de mi semana»")
        s.tap("Tus conversaciones")
        s.expect("solo en este teléfono")
        s.expect("Quiero hablar de mi semana")

        // "Nueva conversación" opens an empty chat.
        s.tap("Nueva conversación")
        s.expect("Escribe tu mensaje")
        s.expect("Pensar opciones")
        assertFalse(s.sees("Quiero hablar de mi semana"))
        s.back()

        s.tap("Quiero hablar de mi semana")
        s.expect("Dices: «Quiero hablar de mi semana»")
        s.back()

        s.tap("Eliminar conversación")
        s.tap("Eliminar", substring = false)
        s.expect("Conversación eliminada.")
        s.expect("Todavía no tienes conversaciones")
    }
}
