/*
 * Tests the camera's visual-context rules against a clock the test sets by hand.
 * VisualContextSession decides when a frame may be uploaded, when an observation may serve a turn,
 * and how failures pause or end analysis. SceneSignature compares luma grids, and
 * VisualFrameSampler decides which frames to capture. The session reads time through its clock
 * lambda, so each test moves time simply by assigning now before a call. Every expected value
 * follows from those millisecond steps.
 */
package com.bririlia.demo.feature.camera

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VisualContextRulesTest {
    private var now = 0L
    /**
     * JUnit makes a new test instance for each test method, so every test starts with its own
     * session and with now at zero.
     */
    private val session = VisualContextSession({ now })

    /**
     * The signature string is built from the time, such as "s1500", so observations taken at
     * different moments carry different signatures.
     */
    private fun scene(at: Long = now) =
        SceneObservation("una mesa", listOf("taza"), emptyList(), 1, emptyList(), "", "s$at", receivedAtMs = at)

    @Test
    fun uploadsAreSingleFlightPacedAndIgnoreStaleTickets() {
        assertNull(session.beginUpload()) // camera off
        session.startAnalysis()
        val first = session.beginUpload()!!
        assertNull(session.beginUpload()) // one in flight
        now = 1_500
        assertTrue(session.onObservation(first, scene()))
        assertNull(session.beginUpload()) // 2 s between upload starts
        now = 2_000
        // The first upload started at 0, so exactly 2_000 ms later already counts as enough
        // spacing between starts.
        val second = session.beginUpload()!!
        // Stopping and starting again does two things, as the next two asserts show: the ticket
        // taken at 2_000 is rejected, and the observation accepted at 1_500 is dropped.
        session.stop()
        session.startAnalysis()
        assertFalse(session.onObservation(second, scene())) // from before the restart
        assertNull(session.snapshot.observation)
    }

    @Test
    fun transientFailuresBackOffDoublingAndPermanentOnesEndAnalysis() {
        session.startAnalysis()
        // The OFFLINE failure at 0 blocks uploads until 15_000. The TIMEOUT at 15_000 then blocks
        // them until 45_000, so the wait doubles from 15 s to 30 s.
        assertTrue(session.onFailure(session.beginUpload()!!, VisualFailure.OFFLINE))
        now = 14_999; assertNull(session.beginUpload())
        assertFalse(session.wantsFreshFor("¿qué ves?")) // no fresh frame asked while backing off
        now = 15_000
        session.onFailure(session.beginUpload()!!, VisualFailure.TIMEOUT)
        now = 44_999; assertNull(session.beginUpload())
        now = 45_000
        val ok = session.beginUpload()!!
        session.onObservation(ok, scene())
        // A success clears the backoff.
        now = 47_000
        // This SERVER failure follows the success at 45_000, so the wait starts again at 15 s and
        // uploads resume at 62_000.
        session.onFailure(session.beginUpload()!!, VisualFailure.SERVER)
        now = 62_000
        // QUOTA is treated as permanent: the mode drops to PRESENCE_ONLY, the failure is kept in
        // the snapshot, and even at 200_000 no upload starts.
        session.onFailure(session.beginUpload()!!, VisualFailure.QUOTA)
        assertEquals(CameraMode.PRESENCE_ONLY, session.snapshot.mode)
        assertEquals(VisualFailure.QUOTA, session.snapshot.failure)
        now = 200_000; assertNull(session.beginUpload())
    }

    @Test
    fun anObservationServesTurnsWhileFreshAndUnchanged() {
        session.startAnalysis()
        session.onObservation(session.beginUpload()!!, scene())
        // The observation received at 0 serves an ordinary turn as scene context.
        assertTrue(session.contextFor("hola") is VisualTurnContext.Scene)
        assertFalse(session.wantsFreshFor("¿qué ves?"))
        now = 20_001
        assertTrue(session.wantsFreshFor("¿qué ves?")) // older than 20 s for a camera question
        // A greeting is not a camera question, so age alone does not ask for a fresh frame.
        assertFalse(session.wantsFreshFor("hola"))
        // Past 100 s it is stale unless a sampled frame confirmed the scene in the last 15 s.
        now = 100_001
        assertFalse(session.isCurrent())
        assertNull(session.contextFor("hola"))
        // Called at 100_001, this keeps the observation current through 115_001. That is an
        // inclusive 15 s window, and it ends one millisecond later.
        session.onSceneUnchanged()
        now = 115_001; assertTrue(session.isCurrent())
        now = 115_002; assertFalse(session.isCurrent())
        // A new scene seen while an upload runs makes the old observation unusable.
        now = 120_000
        session.onObservation(session.beginUpload()!!, scene())
        now = 123_000
        // This upload starts 3 s after the one at 120_000 and stays in flight.
        session.beginUpload()!!
        now = 124_000
        // The call returns null because an upload is already in flight. Its newScene flag still
        // takes effect, as the three asserts below show.
        assertNull(session.beginUpload(newScene = true))
        assertFalse(session.isCurrent())
        assertTrue(session.waitsForNewScene())
        assertEquals(VisualTurnContext.Missing(true), session.contextFor("¿qué tengo en la mano?"))
    }

    /**
     * Builds a 64 by 48 luma grid whose pixels vary by (x + y) % 7 above base. With brightBlock,
     * the top-left 20 by 16 corner is set to 230. That covers 320 of the 3_072 pixels, about 10.4
     * %.
     */
    private fun signature(base: Int, brightBlock: Boolean = false): SceneSignature {
        val width = 64
        val height = 48
        val luma = ByteArray(width * height) { i ->
            val x = i % width
            val y = i / width
            (if (brightBlock && x < 20 && y < 16) 230 else base + (x + y) % 7).toByte()
        }
        return SceneSignature.fromLuma(ByteBuffer.wrap(luma), width, height, width, 1)
    }

    @Test
    fun signaturesIgnoreABrightnessShiftButSeeANewObject() {
        val room = signature(90)
        // Raising every pixel by 20 leaves both measures at zero, so the comparison does not
        // depend on overall brightness.
        assertEquals(0.0, room.difference(signature(110)), 0.001)
        assertEquals(0.0, room.changedShare(signature(110)), 0.001)
        // The bright corner changes about 10.4 % of the pixels, which clears the 0.08 share this
        // assertion requires.
        assertTrue(room.changedShare(signature(90, brightBlock = true)) >= 0.08)
    }

    @Test
    fun samplerCapturesNewScenesAtMostEveryTenSecondsAndRefreshesAnUnchangedOne() {
        val sampler = VisualFrameSampler()
        val room = signature(90)
        val changed = signature(90, brightBlock = true)
        assertTrue(sampler.wantsLook(0))
        assertEquals(VisualFrameSampler.Decision.CAPTURE, sampler.decide(0, room))
        // No further look is wanted within the first second. At 1_000 the unchanged room comes
        // back as SAME_SCENE, not as a capture.
        assertFalse(sampler.wantsLook(999))
        assertEquals(VisualFrameSampler.Decision.SAME_SCENE, sampler.decide(1_000, room))
        // The change arrives 9_999 ms after the capture at 0, just under 10 s, so it is held back.
        // At 10_000 it is captured as a new scene.
        assertEquals(VisualFrameSampler.Decision.NOT_NOW, sampler.decide(9_999, changed))
        assertEquals(VisualFrameSampler.Decision.CAPTURE_NEW_SCENE, sampler.decide(10_000, changed))
        // The changed frame is now the reference, so it counts as the same scene until 85_000.
        // That is 75 s after the capture at 10_000, and at that point it is captured again as a
        // refresh.
        assertEquals(VisualFrameSampler.Decision.SAME_SCENE, sampler.decide(84_999, changed))
        assertEquals(VisualFrameSampler.Decision.CAPTURE, sampler.decide(85_000, changed))
        // A requested capture needs only 2 s since the last one.
        sampler.requestCapture()
        // 87_000 is exactly 2 s after the capture at 85_000.
        assertTrue(sampler.wantsLook(87_000))
        assertEquals(VisualFrameSampler.Decision.CAPTURE, sampler.decide(87_000, changed))
        // After a reset the next frame is a plain capture, never a new scene.
        sampler.reset()
        // Right after the reset a look is wanted at once, even though the last capture was only
        // 500 ms earlier.
        assertTrue(sampler.wantsLook(87_500))
        assertEquals(VisualFrameSampler.Decision.CAPTURE, sampler.decide(87_500, room))
    }
}
