package com.bririlia.demo.feature.camera

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Decides when a fresh frame should be captured.
 *
 * A frame is inspected locally up to once a second, but [decide] only admits it
 * when at least ten seconds have passed since the last capture and the scene
 * changed or is due a refresh, or when a capture was requested. Times are
 * passed in by the caller, so the policy is testable without Android.
 */
class VisualFrameSampler(
    private val lookEveryMs: Long = 1_000,
    private val minGapMs: Long = 10_000,
    private val refreshAfterMs: Long = 75_000,
    private val changeThreshold: Double = 12.0,
    private val localChangeShare: Double = 0.08,
    private val requestedGapMs: Long = 2_000,
) {
    enum class Decision { CAPTURE, CAPTURE_NEW_SCENE, SAME_SCENE, NOT_NOW }

    private var lastSignature: SceneSignature? = null
    private val requested = AtomicBoolean(false)
    private val resetRequested = AtomicBoolean(false)

    private var lastLookAt = NEVER
    private var lastCaptureAt = NEVER

    /** Ask for a capture soon, with only the short requested gap applying. */
    fun requestCapture() { requested.set(true) }

    /**
     * Forget the previous scene on the next look and drop any pending capture
     * request.
     */
    fun reset() {
        resetRequested.set(true)
        requested.set(false)
    }

    /** Cheap gate so the caller converts a frame only when needed. */
    fun wantsLook(nowMs: Long): Boolean {
        // The reset is applied here, on the looking side, so timing and signature fields are only
        // written by wantsLook and decide.
        if (resetRequested.getAndSet(false)) {
            lastLookAt = NEVER
            lastCaptureAt = NEVER
            lastSignature = null
        }
        // A pending request skips the once-a-second look limit but still waits requestedGapMs
        // after the last capture.
        if (requested.get() && nowMs - lastCaptureAt >= requestedGapMs) return true
        return nowMs - lastLookAt >= lookEveryMs
    }

    /** Decides from the frame's signature whether to capture it. */
    fun decide(nowMs: Long, signature: SceneSignature): Decision {
        lastLookAt = nowMs
        val previous = lastSignature
        // The first frame after a reset is never a new scene; it is captured as CAPTURE.
        val changed = previous != null && isNewScene(signature, previous)
        val requestedNow = requested.get() && nowMs - lastCaptureAt >= requestedGapMs
        val allowed = requestedNow ||
            (nowMs - lastCaptureAt >= minGapMs && (previous == null || changed || nowMs - lastCaptureAt >= refreshAfterMs))
        if (!allowed) {
            // An unchanged scene is reported so the caller can confirm its observation.
            return if (previous != null && !changed) Decision.SAME_SCENE else Decision.NOT_NOW
        }

        requested.set(false)
        lastCaptureAt = nowMs
        // Only captured frames become the reference, so a change that arrives too early is
        // detected again on the next look.
        lastSignature = signature
        return if (changed) Decision.CAPTURE_NEW_SCENE else Decision.CAPTURE
    }

    private fun isNewScene(signature: SceneSignature, previous: SceneSignature): Boolean =
        signature.difference(previous) >= changeThreshold ||
            signature.changedShare(previous) >= localChangeShare

    private companion object {
        const val NEVER = Long.MIN_VALUE / 4
    }
}
