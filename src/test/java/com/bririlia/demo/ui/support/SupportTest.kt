package com.bririlia.demo.ui.support

import com.bririlia.demo.core.model.ContactMethod
import com.bririlia.demo.core.model.SupportStatus
import com.bririlia.demo.core.model.SupportTopic
import com.bririlia.demo.stub.server.StubServer
import com.bririlia.demo.testing.AppSession
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J17: the support form is sent (again after an offline failure) and My requests follows the server's status. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {

    @Test
    fun requestIsSentAndMyRequestsShowsItsStatus() {
        AppSession().use { s ->
            s.onboard()
            s.tap("Herramientas")
            s.tap("Recursos de apoyo")
            s.tap(SupportTopic.ORIENTATION.title)
            s.tap(ContactMethod.IN_APP.label)
            s.tap("Acepto que Psico Care")
            val port = s.server!!.port
            s.server.stop()
            s.tap("Enviar solicitud")
            s.expect("Sin conexión: tu solicitud no se envió")
            val again = StubServer.start(port)
            try {
                s.tap("Reintentar")
                s.expect("Número de solicitud: ")
                s.tap("Ver mis solicitudes")
                // Each read of the status moves the stub's request one step on from Recibida.
                s.expect(SupportStatus.IN_REVIEW.label)
                s.tap("Actualizar estado")
                s.expect(SupportStatus.CONTACTED.label)
                // Back leads to the confirmation, then to the form, which stays put.
                s.back()
                s.back()
                s.expect("Enviar solicitud")
            } finally {
                again.stop()
            }
        }
    }
}
