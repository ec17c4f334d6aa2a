/*
 * Drives the launched app through its onboarding screens by tapping and typing the labels it
 * shows, then checks the greeting on Home and what the settings store kept. The taps follow screen
 * order, so a renamed or reordered button stops the walk at that step.
 */
package com.bririlia.demo

import com.bririlia.demo.core.model.Mood
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity launched as the launcher does, from Landing through onboarding to Home. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun landingThroughOnboardingEndsOnHome() = AppSession().use { s ->
        s.tap("Comenzar")
        s.tap("Siguiente")
        s.tap("Entiendo y acepto")
        s.tap("Comenzar")
        s.type("Nombre o apodo", "Ana")
        s.tap("Continuar")
        s.tap(Mood.CALM.tag)
        s.tap("Continuar")
        s.expect("Hola, Ana")
        // The stored preferences are read only after the greeting shows, so they hold the whole
        // walk; lastMood keeps the enum's name even though the screen was tapped by its tag.
        val stored = drive { s.container.settings.preferences.first() }
        assertTrue(stored.hasCompletedOnboarding)
        assertTrue(stored.termsAcceptedAt != null)
        assertEquals("Ana", stored.profileName)
        assertEquals(Mood.CALM.name, stored.lastMood)
    }
}
