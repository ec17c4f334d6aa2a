package com.bririlia.demo.ui.simulation

import com.bririlia.demo.BririLiaApplication
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J9: a job-interview role-play against the stub server: opening, an answer and its reply, finish, achievement. */
@RunWith(RobolectricTestRunner::class)
class SimulationJobTest {

    @Test
    fun simulationGetsRepliesFinishesAndRecordsTheActivity() = onboarded().use { s ->
        s.tap("Simulaciones")
        s.tap("Comenzar")
        s.expect("Cuéntame un poco sobre ti.")
        s.type("Escribe tu respuesta…", "Estudio ingeniería y me gusta resolver problemas")
        s.tap("Enviar mensaje")
        s.expect("¿Por qué te interesa este puesto?")
        s.tap("Terminar práctica")
        s.tap("Terminar")
        s.expect("Respondiste 1 vez")
        s.tap("Ver mi logro")
        s.expect("Actividad registrada: Simulación de conversación")
        assertEquals(listOf("SIMULATION"), drive { s.container.activities.recent().first() }.map { it.type })
    }

    /** Ana, onboarded through the app's own settings, at Home. */
    private fun onboarded(): AppSession {
        val settings = (RuntimeEnvironment.getApplication() as BririLiaApplication).container.settings
        drive { settings.acceptTerms(); settings.setProfileName("Ana"); settings.completeOnboarding() }
        return AppSession().apply { expect("Hola, Ana") }
    }
}
