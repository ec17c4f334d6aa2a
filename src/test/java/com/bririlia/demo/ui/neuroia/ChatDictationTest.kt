package com.bririlia.demo.ui.neuroia

import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dictation in the NeuroIA chat (J6): consent, the microphone permission, the recogniser's text. */
@RunWith(RobolectricTestRunner::class)
class ChatDictationTest {

    @Test
    fun dictatedTextLandsInTheInput() = AppSession().use { s ->
        s.openChat()
        s.tap("Dictar por voz")
        s.tap("Usar el micrófono")
        assertTrue(s.device.answerPermission(s.activity, allow = true))
        s.settle()
        s.device.say("Hoy me siento más tranquila")
        s.settle()
        s.expect("Hoy me siento más tranquila")
        assertEquals(ConsentState.GRANTED, drive { s.container.settings.preferences.first() }.microphoneConsent)
    }
}
