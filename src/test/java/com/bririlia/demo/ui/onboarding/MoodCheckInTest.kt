package com.bririlia.demo.ui.onboarding

import com.bririlia.demo.BririLiaApplication
import com.bririlia.demo.core.model.Mood
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J15 from Home, and the return of an onboarded person (J1/J2): both end on Home with what was stored. */
@RunWith(RobolectricTestRunner::class)
class MoodCheckInTest {

    @Test
    fun onboardedPersonOpensOnHomeAndChecksInTheirMood() {
        val settings = (RuntimeEnvironment.getApplication() as BririLiaApplication).container.settings
        drive { settings.acceptTerms(); settings.setProfileName("Ana López"); settings.completeOnboarding() }
        AppSession().use { s ->
            s.expect("Hola, Ana")
            s.tap("¿Cómo te sientes ahora?")
            s.tap(Mood.TIRED.tag)
            s.tap("Continuar")
            s.expect("Hola, Ana")
            val stored = drive { settings.preferences.first() }
            assertEquals(Mood.TIRED.name, stored.lastMood)
            assertTrue(stored.hasCompletedOnboarding)
            // Opening the app again skips Landing and onboarding.
            s.relaunch()
            s.expect("Hola, Ana")
            assertTrue(!s.sees("Comenzar"))
        }
    }
}
