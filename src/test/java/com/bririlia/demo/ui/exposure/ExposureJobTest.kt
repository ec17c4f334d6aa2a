/*
 * Walks the first exposure step through the UI and checks each stage in two places: on screen by
 * its texts, and in the container's exposure store. The store is read through drive, which takes
 * the first emission of observe() while the main looper keeps running. The list's first entry is
 * taken as level 1 and the second as level 2.
 */
package com.bririlia.demo.ui.exposure

import com.bririlia.demo.core.model.ExposureState
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J11: the first exposure step started, paused with notes, completed, the achievement shown, the route's progress moved on. */
@RunWith(RobolectricTestRunner::class)
class ExposureJobTest {

    @Test
    fun stepStartedPausedAndCompletedMovesProgress() = AppSession().use { s ->
        s.onboard()
        s.tap("Herramientas")
        s.tap("Retos personales")
        s.expect("0%")
        s.tap("Continuar nivel 1")
        s.expect("Observa un grupo durante unos minutos, sin tener que hablar.")
        val exposure = s.container.exposure
        // Opening the step marks it ACTIVE before anything is typed.
        assertEquals(ExposureState.ACTIVE, drive { exposure.observe().first() }.first().state)
        s.type("Notas del paso", "Miré sin prisa")
        // Pausing keeps the notes and puts the step off; it opens again with them.
        s.tap("Pausar")
        s.expect("Continuar nivel 1")
        val paused = drive { exposure.observe().first() }.first()
        // Put off means AVAILABLE in the store, with the notes saved.
        assertEquals(ExposureState.AVAILABLE to "Miré sin prisa", paused.state to paused.notes)
        s.tap("Continuar nivel 1")
        s.expect("Miré sin prisa")
        s.tap("Marcar paso como hecho")
        s.expect("¡Lo lograste!")
        s.expect("Actividad registrada: Paso de exposición gradual")

        s.tap("Continuar con otra actividad")
        s.tap("Retos personales")
        // One completed step shows as 20%, and the second level becomes available.
        s.expect("20%")
        s.expect("Continuar nivel 2")
        val (first, second) = drive { exposure.observe().first() }
        assertEquals(listOf(ExposureState.COMPLETED, ExposureState.AVAILABLE), listOf(first.state, second.state))
        assertEquals("Miré sin prisa", first.notes)
        // Only the completed step is recorded as an activity; pausing adds none.
        assertEquals(listOf("EXPOSURE_STEP"), drive { s.container.activities.recent().first() }.map { it.type })
    }
}
