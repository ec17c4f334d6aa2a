package com.bririlia.demo.feature.camera

/**
 * Holds the latest scene observation and decides whether a user turn may use it
 * or needs a fresh frame.
 *
 * Pure logic, no Android or time source of its own, so the lifecycle is
 * testable on the JVM; the caller injects `clock`.
 */
class VisualContextSession(
    private val clock: () -> Long,
    private val config: Config = Config(),
) {
    data class Config(
        val minUploadGapMs: Long = 2_000,
        val freshForTurnMs: Long = 20_000,
        val usableForTurnMs: Long = 100_000,
        val staleAfterMs: Long = 100_000,
        val confirmationValidMs: Long = 15_000,
        val firstRetryMs: Long = 15_000,
        val maxRetryMs: Long = 120_000,
    )

    data class Ticket(val generation: Int, val id: Int)

    private var mode: CameraMode = CameraMode.OFF
    private var generation = 0
    private var nextId = 0

    private var inFlight: Ticket? = null
    private var observation: SceneObservation? = null
    private var observationTicket = 0

    /** Time a sampled frame last confirmed the analyzed scene as unchanged. */
    private var confirmedAt: Long? = null
    private var changedAfterTicket = 0

    private var lastUploadAt = NEVER
    /** Earliest time the next upload may start after a transient failure. */
    private var retryAt = NEVER
    private var failures = 0
    /** Upload start time of [observation]; its use for turns counts from here. */
    private var observationSentAt = NEVER
    private var lastFailure: VisualFailure? = null

    /** True when the scene changed after the upload that produced [observation] started. */
    private val sceneChanged: Boolean
        get() = observation != null && observationTicket <= changedAfterTicket

    val snapshot: VisualSnapshot
        get() = VisualSnapshot(mode, observation, inFlight != null, lastFailure, confirmedAt, sceneChanged)

    val isAnalyzing: Boolean get() = mode == CameraMode.ANALYSIS

    fun startAnalysis() = restart(CameraMode.ANALYSIS, failure = null)

    fun startPresenceOnly(reason: VisualFailure?) = restart(CameraMode.PRESENCE_ONLY, reason)

    fun stop() = restart(CameraMode.OFF, failure = null)

    /** Drops the upload in flight and the current observation; the mode is kept. */
    fun pause() {
        // Results for the dropped upload no longer match inFlight and are ignored. Backoff state
        // is kept across a pause, unlike restart.
        generation += 1
        inFlight = null
        observation = null
        confirmedAt = null
        lastUploadAt = NEVER
    }

    private fun restart(next: CameraMode, failure: VisualFailure?) {
        mode = next
        generation += 1
        inFlight = null
        observation = null
        confirmedAt = null
        lastUploadAt = NEVER
        retryAt = NEVER
        failures = 0
        lastFailure = failure
    }

    /** Start one upload if mode, pacing, backoff and single-flight rules allow it. */
    fun beginUpload(newScene: Boolean = false): Ticket? {
        // Recorded before the mode and in-flight checks, so a change seen while an upload is
        // running or paced still marks the current observation as outdated. Any ticket already
        // issued has id <= nextId; the next upload gets a larger id and clears sceneChanged.
        if (newScene && mode == CameraMode.ANALYSIS) changedAfterTicket = nextId
        if (mode != CameraMode.ANALYSIS || inFlight != null) return null
        val now = clock()
        if (now - lastUploadAt < config.minUploadGapMs) return null
        if (now < retryAt) return null
        lastUploadAt = now
        return Ticket(generation, ++nextId).also { inFlight = it }
    }

    /** Apply a result only if it belongs to the upload in flight. */
    fun onObservation(ticket: Ticket, result: SceneObservation): Boolean {
        if (ticket != inFlight) return false
        inFlight = null
        observation = result
        observationTicket = ticket.id
        // Single flight means lastUploadAt is still this ticket's start time here.
        observationSentAt = lastUploadAt
        confirmedAt = null
        failures = 0
        retryAt = NEVER
        lastFailure = null
        return true
    }

    fun onFailure(ticket: Ticket, failure: VisualFailure): Boolean {
        if (ticket != inFlight) return false
        inFlight = null
        lastFailure = failure
        if (failure.permanent) {
            // Permanent failures end analysis and fall back to presence only.
            mode = CameraMode.PRESENCE_ONLY
            observation = null
            confirmedAt = null
        } else {
            failures += 1
            // Doubles per consecutive transient failure: 15 s, 30 s, 60 s, 120 s, then held at
            // maxRetryMs. The shift is capped at 4 so it stays small however many failures pile
            // up.
            val delay = (config.firstRetryMs shl (failures - 1).coerceAtMost(4))
                .coerceAtMost(config.maxRetryMs)
            retryAt = clock() + delay
        }
        return true
    }

    /**
     * A sampled frame still matches the analyzed scene: the observation is
     * confirmed as of now.
     */
    fun onSceneUnchanged() {
        if (mode == CameraMode.ANALYSIS && observation != null && !sceneChanged) {
            confirmedAt = clock()
        }
    }

    /**
     * Scene context for a turn, or Missing when the text asks about the camera
     * without a usable observation; null when the camera is not relevant.
     */
    fun contextFor(text: String): VisualTurnContext? {
        usableObservation()?.let { return VisualTurnContext.Scene(it) }
        if (!VisualRelevance.isAboutCamera(text)) return null
        // True only in analysis when an observation exists but failed the usable check, for
        // example because the scene changed or it is too old.
        val waiting = mode == CameraMode.ANALYSIS && observation != null
        return VisualTurnContext.Missing(waiting)
    }

    private fun usableObservation(): SceneObservation? {
        val current = observation ?: return null
        return current.takeIf {
            mode == CameraMode.ANALYSIS &&
                !sceneChanged &&
                clock() - observationSentAt <= config.usableForTurnMs
        }
    }

    fun wantsFreshFor(text: String): Boolean {
        if (mode != CameraMode.ANALYSIS || !VisualRelevance.isAboutCamera(text)) return false
        // While backing off, a camera question does not ask for a fresh frame.
        if (clock() < retryAt) return false
        val current = observation ?: return true
        return sceneChanged || current.ageMs(clock()) > config.freshForTurnMs
    }

    fun waitsForNewScene(): Boolean =
        mode == CameraMode.ANALYSIS && inFlight != null && (observation == null || sceneChanged)

    /** Whether the observation is recent enough, or was recently confirmed unchanged. */
    fun isCurrent(nowMs: Long = clock()): Boolean {
        val current = observation ?: return false
        if (sceneChanged) return false
        // Past staleAfterMs, the observation stays current only within confirmationValidMs of the
        // last unchanged-scene confirmation.
        if (current.ageMs(nowMs) <= config.staleAfterMs) return true
        val confirmed = confirmedAt ?: return false
        return nowMs - confirmed <= config.confirmationValidMs
    }

    private companion object {
        /**
         * A quarter of Long.MIN_VALUE keeps `now - NEVER` from overflowing, so "never happened"
         * always reads as long enough ago to pass any gap check.
         */
        const val NEVER = Long.MIN_VALUE / 4
    }
}
