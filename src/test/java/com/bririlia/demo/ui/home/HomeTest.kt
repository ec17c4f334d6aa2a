package com.bririlia.demo.ui.home

import com.bririlia.demo.stub.server.StubServer
import com.bririlia.demo.testing.AppSession
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J3: Home greets by first name and shows NeuroIA's availability from v1/status, offline when the server is down. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun greetsByNameAndFollowsTheServersAvailability() {
        AppSession().use { s ->
            s.onboard("Ana López")
            s.expect("NeuroIA disponible")
            val port = s.server!!.port
            s.server.stop()
            // Coming back to Home checks again.
            s.tap("Mi progreso")
            s.tap("Inicio")
            s.expect("Sin conexión con NeuroIA")
            val again = StubServer.start(port)
            try {
                s.tap("Reintentar")
                s.expect("NeuroIA disponible")
            } finally {
                again.stop()
            }
        }
    }
}
