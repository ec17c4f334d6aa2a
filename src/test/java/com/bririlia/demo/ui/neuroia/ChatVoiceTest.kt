/*
 * Checks that dictation fills the chat input and that replies are spoken only once the
 * spoken-replies switch is turned on. The fake device grants the microphone permission. settle()
 * lets that grant, and the recognised speech, reach the screen before each check. The device keeps
 * the last text it spoke, so a null value shows that nothing was spoken before the switch changed
 * state.
 */
package com.bririlia.demo.ui.neuroia

import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Voice in the NeuroIA chat: dictation (J6) and spoken replies (J7). */
@RunWith(RobolectricTestRunner::class)
class ChatVoiceTest {

    @Test
    fun dictatedTextLandsInTheInputAndAReplyIsSpokenOnlyWhenSpokenRepliesAreOn() = AppSession().use { s ->
        s.openChat()
        s.tap("Dictar por voz")
        s.tap("Usar el micrófono")
        // The in-app consent dialog is answered first, then the system permission, and the stored
        // consent must read GRANTED afterwards.
        assertTrue(s.device.answerPermission(s.activity, allow = true))
        s.settle()
        s.device.say("Me cuesta dormir")
        s.settle()
        s.expect("Me cuesta dormir")
        assertEquals(ConsentState.GRANTED, drive { s.container.settings.preferences.first() }.microphoneConsent)

        s.tap("Enviar mensaje")
        s.expect("Dices: «Me cuesta dormir»")
        assertNull(s.device.lastSpoken())
        s.tap("Respuestas habladas desactivadas")
        s.expect("Respuestas habladas activadas")
        s.send("Quiero practicar una conversación")
        s.expect("Dices: «Quiero practicar una conversación»")
        assertEquals(s.storedMessages().last().content, s.device.lastSpoken())
    }
}
