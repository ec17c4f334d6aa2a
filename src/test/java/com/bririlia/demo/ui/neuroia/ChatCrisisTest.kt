package com.bririlia.demo.ui.neuroia

import com.bririlia.demo.core.model.MessageOrigin
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.ui.screens.neuroia.NeuroIaChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A message in immediate danger is answered on the phone (J4, J18). */
@RunWith(RobolectricTestRunner::class)
class ChatCrisisTest {

    @Test
    fun aCrisisMessageNeverReachesTheServerAndOpensTheSafetyScreen() = AppSession().use { s ->
        s.openChat()
        s.send("Esta noche me mato, ya lo decidí")
        s.expect("Tu seguridad es lo primero")
        // Every v1/chat call needs a session first: none was ever asked for.
        val state = s.server!!.state
        assertTrue(synchronized(state.lock) { state.sessions.isEmpty() })
        s.back()
        s.expect(NeuroIaChatViewModel.CRISIS_TEXT.take(40))
        assertEquals(listOf(MessageOrigin.PERSON, MessageOrigin.SAFETY), s.storedMessages().map { it.origin })
    }
}
