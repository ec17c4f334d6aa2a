package com.bririlia.demo.ui.simulation

import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J10: the question spoken, consent and microphone permission given, a recognised answer sent, the reply spoken; a crisis opens the safety screen. */
@RunWith(RobolectricTestRunner::class)
class VoicePracticeJobTest {

    @Test
    fun recognisedAnswerIsSentAndTheReplySpoken() = AppSession().use { s ->
        s.onboard()
        s.tap("Simulaciones")
        s.tap("Practicar por voz")
        s.expect("Cuéntame un poco sobre ti.")
        assertTrue(s.device.lastSpoken().orEmpty().startsWith("Buenos días, gracias por venir."))

        s.tap("Hablar")
        s.tap("Usar el micrófono")
        assertTrue(s.device.answerPermission(s.activity, allow = true))
        s.settle()
        s.expect("Te escucho… toca el micrófono para terminar.")
        s.device.say("Estudio diseño gráfico y me encanta trabajar en equipo")
        s.settle()
        s.expect("Revisa tu respuesta antes de enviarla.")
        s.tap("Enviar respuesta")
        s.expect("Pregunta 2 de 5")
        s.expect("¿Por qué te interesa este puesto?")
        assertTrue(s.device.lastSpoken().orEmpty().contains("«Estudio diseño gráfico"))
        assertEquals(ConsentState.GRANTED, drive { s.container.settings.preferences.first() }.microphoneConsent)

        // A spoken crisis stops the practice and opens the safety screen, as the chat does.
        s.tap("Hablar")
        s.device.say("Esta noche me mato")
        s.settle()
        s.tap("Enviar respuesta")
        s.expect("Tu seguridad es lo primero")
    }
}
