/*
 * Drives the job-interview role-play against the stub server in two cases: a full practice with
 * one answer, and a practice cut short by a crisis message. After each answer the stub replies
 * with the next interviewer question. Completion is checked in the activity store: a finished
 * practice adds one SIMULATION entry, and an interrupted one adds none.
 */
package com.bririlia.demo.ui.simulation

import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J9: a job-interview role-play against the stub server: opening, an answer and its reply, finish, achievement. */
@RunWith(RobolectricTestRunner::class)
class SimulationJobTest {

    @Test
    fun simulationGetsRepliesFinishesAndRecordsTheActivity() = AppSession().use { s ->
        s.onboard()
        s.tap("Simulaciones")
        s.tap("Comenzar")
        s.expect("Cuéntame un poco sobre ti.")
        s.type("Escribe tu respuesta…", "Estudio ingeniería y me gusta resolver problemas")
        s.tap("Enviar mensaje")
        s.expect("¿Por qué te interesa este puesto?")
        s.tap("Terminar práctica")
        s.tap("Terminar", exact = true)
        // One answer was sent before finishing, so the summary counts 1.
        s.expect("Respondiste 1 vez")
        s.tap("Ver mi logro")
        s.expect("Actividad registrada: Simulación de conversación")
        assertEquals(listOf("SIMULATION"), drive { s.container.activities.recent().first() }.map { it.type })
    }

    @Test
    fun aCrisisInTheRolePlayOpensTheSafetyScreen() = AppSession().use { s ->
        s.onboard()
        s.tap("Simulaciones")
        s.tap("Comenzar")
        s.expect("Cuéntame un poco sobre ti.")
        // The count is taken before the crisis message and compared after it, so the check holds
        // whatever the store held already.
        val before = drive { s.container.activities.recent().first() }.size
        // Immediate danger stops the role-play before the server is asked.
        s.type("Escribe tu respuesta…", "Esta noche me mato")
        s.tap("Enviar mensaje")
        s.expect("Tu seguridad es lo primero")
        // An interrupted practice records no activity.
        assertEquals(before, drive { s.container.activities.recent().first() }.size)
    }
}
