package com.bririlia.demo.ui.safety

import com.bririlia.demo.core.model.SupportTopic
import com.bririlia.demo.testing.AppSession
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J18: the safety screen lists the server's resources, else the local ones, and leads to urgent support. */
@RunWith(RobolectricTestRunner::class)
class SafetyTest {

    @Test
    fun showsTheServersResourcesElseTheLocalOnes() {
        AppSession().use { s ->
            s.onboard()
            s.tap("Hablar con NeuroIA")
            // The server judges this a crisis and sends its own list (no fire brigade in it).
            s.type("Escribe tu mensaje", "Me quiero matar")
            s.tap("Enviar mensaje")
            s.expect("Tu seguridad es lo primero")
            s.expect("Policía")
            assertFalse(s.sees("Bomberos"))
            s.tap("Cerrar")
            // Immediate danger never reaches the server: the local list answers.
            s.type("Escribe tu mensaje", "Esta noche me mato")
            s.tap("Enviar mensaje")
            s.expect("Bomberos")
            s.tap("Ayuda ahora")
            s.expect(SupportTopic.URGENT_SUPPORT.title)
        }
    }
}
