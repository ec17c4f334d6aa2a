package com.bririlia.demo.ui.neuroia

import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Voice in the NeuroIA chat: dictation (J6) and spoken replies (J7). */
@RunWith(RobolectricTestRunner::class)
class ChatVoiceTest {

    @Test
    fun dictatedTextLandsInTheInput() = AppSession().use { s ->
        s.openChat()
        s.tap("Dictar por voz")
        s.tap("Usar el micrófono")
        assertEquals(true, s.device.answerPermission(s.activity, allow = true))
        s.settle()
        s.device.say("Hoy me siento más tranquila")
        s.settle()
        s.expect("Hoy me siento más tranquila")
        assertEquals(ConsentState.GRANTED, drive { s.container.settings.preferences.first() }.microphoneConsent)
    }

    @Test
    fun aReplyIsSpokenOnlyWhenSpokenRepliesAreOn() = AppSession().use { s ->
        s.openChat()
        s.send("Me cuesta dormir")
        s.expect("Dices: «Me cuesta dormir»")
        assertNull(s.device.lastSpoken())
        s.tap("Respuestas habladas desactivadas")
        s.expect("Respuestas habladas activadas")
        s.send("Quiero practicar una conversación")
        s.expect("Dices: «Quiero practicar una conversación»")
        assertEquals(s.storedMessages().last().content, s.device.lastSpoken())
    }
}
