package com.bririlia.demo.feature.camera

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PresenceRulesTest {
    private var now = 0L
    private val seen = PresenceResult(personPresent = true, multiplePeople = false)
    private val empty = PresenceResult(personPresent = false, multiplePeople = false)

    @Test
    fun arrivalNeedsAnUnbrokenStreakAndReportsSeveralPeopleSeenInIt() {
        val tracker = PresenceTracker({ now })
        assertNull(tracker.offer(seen))
        now = 500; assertNull(tracker.offer(empty)) // one missing frame restarts the streak
        now = 1_000; assertNull(tracker.offer(PresenceResult(true, multiplePeople = true)))
        now = 2_100; assertNull(tracker.offer(seen))
        now = 2_200; assertEquals(PresenceTracker.Event.Arrived(multiplePeople = true), tracker.offer(seen))
        now = 3_000; assertNull(tracker.offer(seen))
        assertEquals(PresenceTracker.State.PRESENT, tracker.state)
    }

    @Test
    fun leavesAfterTenSecondsAndReturnsQuietlyOrWithAGreeting() {
        val tracker = PresenceTracker({ now })
        tracker.offer(seen)
        now = 1_200; assertEquals(PresenceTracker.Event.Arrived(false), tracker.offer(seen))
        // Away counts from the first missing frame.
        now = 2_000; assertNull(tracker.offer(empty))
        now = 11_999; assertNull(tracker.offer(empty))
        now = 12_000; assertEquals(PresenceTracker.Event.Left, tracker.offer(empty))
        // Back after a short absence: no greeting.
        now = 20_000; tracker.offer(seen)
        now = 21_200; assertEquals(PresenceTracker.Event.BackQuietly, tracker.offer(seen))
        // Long absence, but the last greeting was under five minutes ago: still quiet.
        now = 22_000; tracker.offer(empty)
        now = 32_000; assertEquals(PresenceTracker.Event.Left, tracker.offer(empty))
        now = 200_000; tracker.offer(seen)
        now = 201_200; assertEquals(PresenceTracker.Event.BackQuietly, tracker.offer(seen))
        // Long absence and a greeting gap of five minutes: greeted again, with the time away.
        now = 202_000; tracker.offer(empty)
        now = 212_000; assertEquals(PresenceTracker.Event.Left, tracker.offer(empty))
        now = 400_000; tracker.offer(seen)
        now = 401_200
        assertEquals(PresenceTracker.Event.Returned(false, awayMs = 199_200), tracker.offer(seen))
    }

    private fun observation(signature: String, actions: List<String>, people: Int = 1) =
        SceneObservation("sala", emptyList(), actions, people, emptyList(), "", signature, receivedAtMs = now)

    @Test
    fun companionSpeaksAfterEightQuietSecondsAtMostTwiceAndTwoMinutesApart() {
        val companion = CameraCompanion { now }
        assertNull(companion.offer(present = true, multiple = false, quiet = true, observation = null))
        now = 7_999; assertNull(companion.offer(true, false, true, null))
        now = 8_000; assertEquals(CameraCompanion.INTRO, companion.offer(true, false, true, null))

        val head = "una persona tiene la cabeza inclinada hacia abajo"
        // The cue is seen twice, 8 s apart, but under two minutes after the intro: nothing.
        now = 20_000; assertNull(companion.offer(true, false, true, observation("a", listOf(head))))
        now = 28_000; assertNull(companion.offer(true, false, true, observation("b", listOf(head))))
        // A second person clears the pending cue; a repeated capture does not confirm itself.
        now = 130_000; assertNull(companion.offer(true, true, true, observation("c", listOf(head))))
        now = 131_000; assertNull(companion.offer(true, false, true, observation("d", listOf(head))))
        now = 139_000; assertNull(companion.offer(true, false, true, observation("d", listOf(head))))
        // Confirmed by a new capture, but talking restarts the quiet stretch.
        now = 140_000; assertNull(companion.offer(true, false, false, observation("e", listOf(head))))
        now = 141_000; assertNull(companion.offer(true, false, true, observation("f", listOf(head))))
        now = 149_000
        val line = companion.offer(true, false, true, observation("g", listOf(head)))
        assertTrue(line!!.startsWith("En la última imagen se ve la cabeza inclinada"))
        // At most two appearances until reset.
        now = 400_000; assertNull(companion.offer(true, false, true, observation("h", listOf(head))))
        companion.reset()
        assertNull(companion.offer(true, false, true, null))
        now = 408_000; assertEquals(CameraCompanion.INTRO, companion.offer(true, false, true, null))
    }

    @Test
    fun declinesOnlyCountsTheUsersOwnWords() {
        assertTrue(CameraCompanion.declines("Por favor, no me hables ahora"))
        assertTrue(CameraCompanion.declines("cállate"))
        assertFalse(CameraCompanion.declines("mi amiga me dijo «no me hables» y me dolió"))
        assertFalse(CameraCompanion.declines("háblame de la respiración"))
    }
}
