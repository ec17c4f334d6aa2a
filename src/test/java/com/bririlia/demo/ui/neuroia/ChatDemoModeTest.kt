package com.bririlia.demo.ui.neuroia

import com.bririlia.demo.core.model.MessageOrigin
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Demo mode (J4): NeuroIA answers with example replies while the server is down. */
@RunWith(RobolectricTestRunner::class)
class ChatDemoModeTest {

    @Test
    fun demoModeAnswersWhenTheServerIsDown() = AppSession().use { s ->
        s.openChat()
        drive { s.container.settings.setDemoMode(true) }
        s.server!!.stop()
        s.send("¿Sigues ahí?")
        s.expect("Respuesta de ejemplo (modo demostración)")
        assertEquals(MessageOrigin.DEMO, s.storedMessages().last().origin)
    }
}
