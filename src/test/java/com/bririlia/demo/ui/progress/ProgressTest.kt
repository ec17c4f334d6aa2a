package com.bririlia.demo.ui.progress

import com.bririlia.demo.BririLiaApplication
import com.bririlia.demo.core.model.ActivityType
import com.bririlia.demo.testing.AppSession
import com.bririlia.demo.testing.drive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J14: Mi progreso counts the recorded activities by kind, with the share of the goal of 20. */
@RunWith(RobolectricTestRunner::class)
class ProgressTest {

    @Test
    fun countsRecordedActivities() {
        val container = (RuntimeEnvironment.getApplication() as BririLiaApplication).container
        drive {
            listOf(ActivityType.BREATHING, ActivityType.EXPOSURE_STEP, ActivityType.VOICE_PRACTICE, ActivityType.SOCIAL_SIMULATION)
                .forEach { container.activities.record(it) }
        }
        AppSession(server = false).use { s ->
            s.onboard()
            s.tap("Mi progreso")
            s.expect("20%")
            s.expect("Vas muy bien, sigue así.")
            // A breathing exercise finished while the screen is open counts at once.
            drive { container.activities.record(ActivityType.BREATHING) }
            s.expect("25%")
        }
    }
}
