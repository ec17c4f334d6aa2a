/*
 * Sends a chat message through the stub server, then works the conversation history: listing,
 * starting a new conversation, opening each stored one and deleting both. Messages are also read
 * straight from the phone's conversation store, so roles and statuses are checked alongside what
 * the screen shows. Each tap and back assumes the screen the step before it ended on, so the order
 * of the steps matters.
 */
package com.bririlia.demo.ui.neuroia

import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.testing.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NeuroIA's text chat (J4) with the stub server, and the conversation history (J5) reached from it. */
@RunWith(RobolectricTestRunner::class)
class ConversationHistoryTest {

    @Test
    fun aReplyIsKeptAndTheHistoryListsOpensAndDeletesTheConversation() = AppSession().use { s ->
        s.openChat()
        s.send("Quiero hablar de mi semana")
        s.expect("Dices: «Quiero hablar de mi semana»")
        val stored = s.storedMessages()
        assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT), stored.map { it.role })
        assertEquals("Quiero hablar de mi semana", stored[0].content)
        // Once the stub has answered, both the person's message and the reply are stored as SENT.
        assertEquals(listOf(MessageStatus.SENT, MessageStatus.SENT), stored.map { it.status })

        s.tap("Tus conversaciones")
        s.expect("solo en este teléfono")
        s.expect("Quiero hablar de mi semana")
        // "Nueva conversación" opens an empty chat.
        s.tap("Nueva conversación")
        s.expect("Pensar opciones")
        assertFalse(s.sees("Quiero hablar de mi semana"))
        s.send("Hoy dormí poco")
        s.expect("Dices: «Hoy dormí poco»")
        s.back()

        // Each stored conversation opens with its own messages, every time (not replaced while it loads).
        repeat(2) {
            // The pairs swap between passes, so each conversation is opened right after the other
            // one, and any text left from the previous opening fails the check on the other's
            // message.
            for ((first, other) in listOf("Quiero hablar de mi semana" to "Hoy dormí poco", "Hoy dormí poco" to "Quiero hablar de mi semana")) {
                s.tap(first)
                s.expect("Dices: «$first»")
                assertFalse(s.sees("Esa conversación se eliminó"))
                assertFalse(s.sees(other))
                s.back()
            }
        }

        // Exactly two conversations exist, so two confirmed deletions leave the history empty.
        repeat(2) {
            s.tap("Eliminar conversación")
            s.tap("Eliminar", exact = true)
            s.expect("Conversación eliminada.")
        }
        s.expect("Todavía no tienes conversaciones")
    }
}
