/*
 * Runs a mood check-in from Home, then relaunches the app to see where an onboarded person without
 * an account lands. The chosen mood is read back from stored preferences by its enum name. After
 * the relaunch, "Saltar" on screen and no sign-in prompt show that Welcome opened instead of
 * Landing.
 */
package com.bririlia.demo.ui.onboarding

import com.bririlia.demo.core.model.Mood
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15 from Home, and the return of an onboarded person without an account (J1): Welcome, not Landing. */
@RunWith(RobolectricTestRunner::class)
class MoodCheckInTest {

    @Test
    fun onboardedPersonChecksInTheirMoodAndReturnsToWelcome() = AppSession().use { s ->
        s.onboard("Ana López")
        s.tap("¿Cómo te sientes ahora?")
        s.tap(Mood.TIRED.tag)
        s.tap("Continuar")
        s.expect("Hola, Ana")
        val stored = drive { s.container.settings.preferences.first() }
        assertEquals(Mood.TIRED.name, stored.lastMood)
        assertTrue(stored.hasCompletedOnboarding)
        s.relaunch()
        s.expect("Saltar")
        assertTrue(!s.sees("Iniciar sesión o crear cuenta"))
    }
}
