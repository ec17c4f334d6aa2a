package com.bririlia.demo.ui.neuroia

import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.testing.AppSession
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NeuroIA's text chat (J4) with the stub server. */
@RunWith(RobolectricTestRunner::class)
class ChatReplyTest {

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
        assertEquals(listOf(MessageStatus.SENT, MessageStatus.SENT), stored.map { it.status })
    }
}
