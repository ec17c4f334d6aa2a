package com.bririlia.demo.ui.neuroia

import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageOrigin
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.stub.server.StubServer
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import com.bririlia.demo.ui.screens.neuroia.NeuroIaChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NeuroIA's text chat (J4) with the stub server: reply, local crisis, failed sends, demo mode. */
@RunWith(RobolectricTestRunner::class)
class NeuroIaChatTest {

    private fun StubServer.model(value: String) = synchronized(state.lock) { state.model = value }

    @Test
    fun aMessageGetsTheServersReplyAndBothStayInTheConversation() = AppSession().use { s ->
        s.openChat()
        s.send("Hoy tuve un día largo en el trabajo")
        s.expect("Dices: «Hoy tuve un día largo en el trabajo»")
        // Leaving and coming back shows the same conversation, read from the phone.
        s.back()
        s.tap("Hablar con NeuroIA")
        s.expect("Dices: «Hoy tuve un día largo en el trabajo»")
        val stored = s.storedMessages()
        assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT), stored.map { it.role })
        assertEquals("Hoy tuve un día largo en el trabajo", stored[0].content)
        assertEquals(MessageStatus.SENT, stored[0].status)
    }

    @Test
    fun aCrisisMessageNeverReachesTheServerAndOpensTheSafetyScreen() = AppSession().use { s ->
        s.openChat()
        s.send("Esta noche me mato, ya lo decidí")
        s.expect("Tu seguridad es lo primero")
        // Every v1/chat call needs a session first: none was ever asked for.
        assertTrue(synchronized(s.server!!.state.lock) { s.server.state.sessions.isEmpty() })
        s.back()
        s.expect(NeuroIaChatViewModel.CRISIS_TEXT.take(40))
        assertEquals(listOf(MessageOrigin.PERSON, MessageOrigin.SAFETY), s.storedMessages().map { it.origin })
    }

    @Test
    fun aFailedSendCanBeRetriedAndDiscarded() = AppSession().use { s ->
        val server = s.server!!
        s.openChat()
        server.model("loading")
        s.send("Primer intento")
        s.expect("No enviado")
        // A new message waits until the failed one is resolved.
        s.send("Otra cosa")
        s.expect("Resuelve el mensaje pendiente")
        server.model("loaded")
        s.tap("Reintentar")
        s.expect("Dices: «Primer intento»")
        assertFalse(s.sees("No enviado"))

        server.model("loading")
        s.tap("Enviar mensaje")
        s.expect("No enviado")
        s.tap("Quitar")
        assertFalse(s.sees("Otra cosa"))
        assertEquals(listOf("Primer intento"), s.storedMessages().filter { it.role == ChatRole.USER }.map { it.content })
    }

    @Test
    fun demoModeAnswersWhenTheServerIsDown() = AppSession().use { s ->
        s.openChat()
        drive { s.container.settings.setDemoMode(true) }
        s.server!!.stop()
        try {
            s.send("¿Sigues ahí?")
            s.expect("Respuesta de ejemplo (modo demostración)")
            assertEquals(MessageOrigin.DEMO, s.storedMessages().last().origin)
        } finally {
            drive { s.container.settings.setDemoMode(false) }
        }
    }
}
