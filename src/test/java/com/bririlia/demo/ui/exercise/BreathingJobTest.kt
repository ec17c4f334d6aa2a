package com.bririlia.demo.ui.exercise

import com.bririlia.demo.core.model.Feeling
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J12: a breathing run to its end, the feeling and comment stored with its activity, the achievement shown. */
@RunWith(RobolectricTestRunner::class)
class BreathingJobTest {

    @Test
    fun breathingCompletesStoresFeedbackAndShowsAchievement() = AppSession().use { s ->
        s.onboard()
        s.tap("Ejercicios")
        s.tap("Comenzar")
        s.expect("ciclo 1 de 5")
        // A pause keeps the cycle reached; "Continuar" goes on from it.
        s.ui.node("ciclo 2 de 5", waitMs = 60_000)
        s.tap("Pausar")
        s.tap("Continuar")
        s.expect("ciclo 2 de 5")
        // Five cycles of 4-4-6 seconds.
        s.ui.node("¡Actividad completada!", waitMs = 120_000)
        s.tap(Feeling.BETTER.label)
        s.type("Comentario opcional", "Me siento en calma")
        s.tap("Continuar")
        s.expect("¡Lo lograste!")
        s.expect("Actividad registrada: Ejercicio de respiración")
        val done = drive { s.container.activities.recent().first() }.single()
        assertEquals(listOf("BREATHING", Feeling.BETTER.name, "Me siento en calma"), listOf(done.type, done.feeling, done.comment))
    }
}
