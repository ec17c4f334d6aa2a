package com.bririlia.demo.ui.neuroia

import com.bririlia.demo.testing.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Spoken replies in the NeuroIA chat (J7). */
@RunWith(RobolectricTestRunner::class)
class ChatSpokenReplyTest {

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
