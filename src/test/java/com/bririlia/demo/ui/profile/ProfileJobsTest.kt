/*
 * Covers the anonymous profile's settings end to end: name, consents, private session, erasing
 * data, voice and accessibility choices, the API address and notifications. Each test starts from
 * home(), which clears personal data from the store shared between methods, runs optional setup on
 * the new session and onboards to Home. Effects are checked on screen, then in stored preferences
 * read through prefs(). Several tests seed stores directly through the container before driving
 * the screens.
 */
package com.bririlia.demo.ui.profile

import com.bririlia.demo.BririLiaApplication
import com.bririlia.demo.core.model.ActivityType
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.ContactMethod
import com.bririlia.demo.core.model.Mood
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.core.model.SupportTopic
import com.bririlia.demo.data.local.preferences.AppPreferences
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.stub.server.StubServer
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The anonymous profile's jobs: name, consents, private session, erase, API address, notifications. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as BririLiaApplication

    /** A fresh start (the anonymous store carries over between methods) through onboarding to Home. */
    private fun home(name: String = "Ana", before: AppSession.() -> Unit = {}): AppSession {
        // Clears through the application's container before the session exists, since stored data
        // otherwise carries over from the previous test method.
        drive { app.container.settings.clearPersonalData() }
        return AppSession().apply {
            before()
            onboard(name)
        }
    }

    /**
     * Reads the first value the preferences flow emits, as a snapshot of what is stored.
     */
    private fun AppSession.prefs(): AppPreferences = drive { container.settings.preferences.first() }

    @Test
    fun editedNameShowsOnProfileAndHome() = home().use { s ->
        s.tap("Mi perfil")
        s.tap("Editar", exact = true)
        s.type("Nombre para saludarte", "Beatriz", replace = true)
        s.tap("Guardar")
        s.expect("Beatriz")
        // An exact match, so the new name must appear on its own on the profile, not only inside a
        // longer text.
        assertTrue(s.ui.find("Beatriz", substring = false) != null)
        s.tap("Inicio")
        s.expect("Hola, Beatriz")
        assertEquals("Beatriz", s.prefs().profileName)
    }

    @Test
    fun consentSwitchesPersist() = home().use { s ->
        s.tap("Mi perfil")
        s.tap("Privacidad y seguridad")
        s.toggle("Cámara (presencia en el chat)")
        // The microphone switch is toggled twice and ends DECLINED, while the camera switch,
        // toggled once, ends GRANTED. The two states shown after reopening must match.
        s.toggle("Micrófono (dictado)")
        s.toggle("Micrófono (dictado)")
        s.back()
        s.tap("Privacidad y seguridad")
        s.expect("Estado: Aceptado")
        s.expect("Estado: Rechazado")
        s.prefs().let {
            assertEquals(ConsentState.GRANTED, it.presenceConsent)
            assertEquals(ConsentState.DECLINED, it.microphoneConsent)
        }
    }

    @Test
    fun privateSessionKeepsNoConversation() = home().use { s ->
        s.tap("Mi perfil")
        s.tap("Privacidad y seguridad")
        s.toggle("Sesión privada")
        assertTrue(s.prefs().privateMode)
        s.back()
        s.tap("Inicio")
        s.tap("Hablar con NeuroIA")
        s.expect("sesión privada, no se guarda")
        s.type("Escribe tu mensaje", "Mañana tengo un examen de química")
        s.tap("Enviar mensaje")
        // Waiting for the reply's quote mark ensures the send has finished before the history is
        // read.
        s.expect("«")
        assertEquals(emptyList<Any>(), drive { s.container.conversations.observeHistory().first() })
    }

    @Test
    fun eraseEmptiesTheStoresAndReturnsToLanding() = home().use { s ->
        val c = s.container
        // One item is seeded in each store, plus a consent, so the erase has something to remove
        // everywhere.
        drive {
            c.journal.create("Hoy fue un buen día", Mood.HAPPY)
            c.activities.record(ActivityType.BREATHING)
            c.conversations.append("conv-1", NeuroIaMode.entries.first(), ChatMessage(role = ChatRole.USER, content = "Hola"))
            c.settings.setMicrophoneConsent(ConsentState.GRANTED)
        }
        s.tap("Mi perfil")
        s.tap("Privacidad y seguridad")
        s.tap("Borrar mis datos de este teléfono")
        s.expect("¿Borrar todos tus datos?")
        s.tap("Eliminar", exact = true)
        s.expect("Iniciar sesión o crear cuenta")
        drive {
            assertEquals(0, c.journal.entries.first().size)
            assertEquals(0, c.conversations.observeHistory().first().size)
            assertEquals(0, c.activities.recent().first().size)
        }
        // Preferences must equal a default AppPreferences in every field except the installation
        // id, which is copied from the stored value.
        assertEquals(AppPreferences(installationId = s.prefs().installationId), s.prefs())
    }

    @Test
    fun voiceAccessibilityAndTermsKeepWhatIsChosen() = home().use { s ->
        s.tap("Mi perfil")
        s.tap("Preferencias")
        s.tap("Español de España")
        s.tap("Más lenta")
        s.tap("Escuchar muestra")
        assertTrue(s.device.lastSpoken()!!.endsWith("¿Cómo te sientes hoy?"))
        s.back()
        s.tap("Accesibilidad")
        s.toggle("Movimiento reducido")
        s.toggle("Contraste mejorado")
        s.tap("Listo")
        s.tap("Términos y políticas")
        s.expect("Qué es Psico Care")
        s.prefs().let {
            assertTrue(it.ttsVoice!!.startsWith("es-ES"))
            // "Más lenta" is stored as a speech rate of 0.80.
            assertEquals(0.80f, it.ttsRate)
            assertTrue(it.reduceMotion && it.highContrast)
        }
    }

    @Test
    fun typedApiAddressTakesTheNextRequest() {
        val second = StubServer.start()
        try {
            // The session's own server stops before onboarding, so Home starts offline. Saving the
            // second server's base URL then makes the next availability check succeed.
            home { server!!.stop() }.use { s ->
                s.expect("Sin conexión con NeuroIA")
                s.tap("Mi perfil")
                s.tap("Preferencias")
                s.type("Dirección de la API", second.baseUrl, replace = true)
                s.tap("Guardar dirección")
                s.expect("En uso: ${second.baseUrl}")
                s.back()
                s.tap("Inicio")
                s.expect("NeuroIA disponible")
            }
        } finally {
            second.stop()
        }
    }

    @Test
    fun notificationsListASupportStatusAndClear() = home().use { s ->
        drive { s.container.support.submit(SupportTopic.entries.first(), ContactMethod.EMAIL, "ana@correo.example", "Quisiera hablar con alguien", true) }
        s.tap("Notificaciones")
        s.expect("Estado: Recibida")
        s.tap("Borrar notificaciones")
        s.tap("Borrar todo")
        s.expect("Un recordatorio para ti")
        assertFalse(s.sees("Estado: Recibida"))
        // Clearing leaves a positive notificationsClearedAt in preferences.
        assertTrue(s.prefs().notificationsClearedAt > 0)
    }
}
