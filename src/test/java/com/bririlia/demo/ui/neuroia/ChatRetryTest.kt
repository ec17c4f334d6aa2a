/*
 * Drives the chat through a send the server cannot answer, a retry, a discarded second failure,
 * and a reply given in demo mode, steering the stub server between turns. The helper sets the
 * server's model state to "loading" when a send should fail and "loaded" when it should succeed.
 * The stages must run in this order, because each one starts from the pending message, kept draft
 * and stored conversation left by the stage before it.
 */
package com.bririlia.demo.ui.neuroia

import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageOrigin
import com.bririlia.demo.stub.server.StubServer
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A message the server could not answer (J4): retried, discarded, or answered in demo mode. */
@RunWith(RobolectricTestRunner::class)
class ChatRetryTest {

    /**
     * Takes state.lock for the write, the same lock the other chat tests take when reading server
     * state.
     */
    private fun StubServer.model(value: String) = synchronized(state.lock) { state.model = value }

    @Test
    fun aFailedSendCanBeRetriedAndDiscardedAndDemoModeAnswersWhenTheServerIsDown() = AppSession().use { s ->
        val server = s.server!!
        s.openChat()
        server.model("loading")
        s.send("Primer intento")
        s.expect("No enviado")
        // A new message waits until the failed one is resolved; the draft stays.
        s.send("Otra cosa")
        s.expect("Resuelve el mensaje pendiente")
        server.model("loaded")
        s.tap("Reintentar")
        s.expect("Dices: «Primer intento»")
        assertFalse(s.sees("No enviado"))

        // Only the kept draft "Otra cosa" fails here: "Enviar mensaje" sends it again, and Quitar
        // drops it, so only the first user message stays stored.
        server.model("loading")
        s.tap("Enviar mensaje")
        s.expect("No enviado")
        s.tap("Quitar")
        assertFalse(s.sees("Otra cosa"))
        assertEquals(listOf("Primer intento"), s.storedMessages().filter { it.role == ChatRole.USER }.map { it.content })

        // Demo mode is switched on before the server stops, so the next send is answered on the
        // phone and stored with the DEMO origin.
        drive { s.container.settings.setDemoMode(true) }
        server.stop()
        s.send("¿Sigues ahí?")
        s.expect("Respuesta de ejemplo (modo demostración)")
        assertEquals(MessageOrigin.DEMO, s.storedMessages().last().origin)
    }
}
