package com.bririlia.demo.feature.speech

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Streaming speech-to-text over the platform recognizer, exposed as a
 * [TranscriptionState] flow.
 *
 * - The on-device recognizer is used only when it is present and the probe
 *   reported Spanish support; otherwise the system recognizer runs.
 * - If an on-device turn fails with an error that warrants it, the instance
 *   switches to the system recognizer for later turns.
 * - A watchdog ends a turn whose platform never delivers a terminal event,
 *   so a stuck session can't keep the microphone.
 *
 * Each turn gets a number; callbacks from superseded turns are ignored.
 */
class SpeechTranscriber(
    private val platform: RecognizerPlatform,
    private val timer: TurnTimer,
    private val elapsedRealtime: () -> Long,
) {
    /**
     * Production wiring; the primary constructor lets the platform, timer and clock be supplied
     * directly.
     */
    constructor(context: Context) : this(
        AndroidRecognizerPlatform(context),
        HandlerTurnTimer(),
        SystemClock::elapsedRealtime,
    )

    private val _state = MutableStateFlow<TranscriptionState>(TranscriptionState.Idle)
    val state: StateFlow<TranscriptionState> = _state.asStateFlow()

    private var session: RecognizerSession? = null

    private var lastPartial = ""

    private var languageTag: String = TranscriptionEvents.languageTag()

    /** Null until the probe answers whether the on-device model serves Spanish. */
    private var onDeviceSpanish: Boolean? = null

    /** Set after an on-device failure: later turns use the system recognizer. */
    private var forceSystem = false

    /** The mode the current (or next) turn runs in; drives error fallbacks. */
    var mode: RecognitionMode = RecognitionMode.SYSTEM
        private set

    // Session lifetime: turn invalidates callbacks from superseded sessions;
    // the watchdog ends the turn if a terminal event is late or absent.
    private var turn = 0
    private var turnStartedAt = 0L
    private var watchdog: Runnable? = null

    init {
        // Until the probe answers, onDeviceSpanish stays null and plannedMode() picks SYSTEM.
        platform.probeOnDeviceSpanish { onDeviceSpanish = it }
    }

    /** Whether any recognizer exists at all. */
    fun isAvailable(): Boolean = isOnDeviceAvailable() || platform.isSystemAvailable

    /** Whether the on-device recognizer is present. */
    fun isOnDeviceAvailable(): Boolean = platform.isOnDeviceAvailable

    /** The mode a turn started now would run in. */
    fun plannedMode(): RecognitionMode =
        if (!forceSystem && onDeviceSpanish == true && isOnDeviceAvailable()) RecognitionMode.ON_DEVICE
        else RecognitionMode.SYSTEM

    /** Begin listening in the given language. Releases any turn in progress. */
    fun start(language: String = TranscriptionEvents.languageTag()) {
        // The turn runs on the planned recognizer, so that one has to exist.
        if (plannedMode() == RecognitionMode.SYSTEM && !platform.isSystemAvailable) {
            _state.value = TranscriptionState.Error(TranscriptionError.NO_RECOGNIZER)
            return
        }
        languageTag = language
        // Release first so only one session holds the microphone. It also bumps turn, and the
        // increment below then gives this session a number no older listener shares.
        release()
        val myTurn = ++turn
        lastPartial = ""
        // Read by armAfterWords() to cap the turn at MAX_TURN_MS.
        turnStartedAt = elapsedRealtime()
        mode = plannedMode()

        val created = try {
            platform.create(mode, listenerFor(myTurn))
        } catch (e: Exception) {
            _state.value = TranscriptionState.Error(TranscriptionError.UNKNOWN)
            return
        }
        // Stored before startListening so the failure path below can destroy it through release().
        session = created
        _state.value = TranscriptionState.Starting

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            if (mode == RecognitionMode.ON_DEVICE) {
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            }
        }
        try {
            created.startListening(intent)
        } catch (e: Exception) {
            // release() also bumps turn, so late callbacks from the failed session are ignored.
            release()
            _state.value = TranscriptionState.Error(TranscriptionError.UNKNOWN)
            return
        }
        // If the platform never emits any signal, free the mic instead of
        // blocking voice input forever.
        armWatchdog(NO_WORDS_TIMEOUT_MS)
    }

    /** Ask the recognizer to finalize from what it has heard. */
    fun stop() {
        runCatching { session?.stopListening() }
        // Only Listening moves on; a turn still Starting keeps its state until a callback or the
        // watchdog changes it.
        if (_state.value is TranscriptionState.Listening) {
            _state.value = TranscriptionState.Transcribing(lastPartial)
        }
        // End the turn if neither RESULTS nor ERROR arrives.
        armWatchdog(RESULT_TIMEOUT_MS)
    }

    /** Abort the current session and reset to Idle. */
    fun cancel() {
        disarmWatchdog()
        // Bump turn before cancelling so any callback that cancel triggers is ignored. The session
        // is not destroyed here; the next release() does that.
        turn++
        runCatching { session?.cancel() }
        _state.value = TranscriptionState.Idle
    }

    /** Reset to Idle after a terminal event was consumed; later callbacks of
     *  the current session are ignored. */
    fun consume() {
        disarmWatchdog()
        // The session is kept; only a later release() destroys it.
        turn++
        _state.value = TranscriptionState.Idle
    }

    /** Destroy the current session, if any, and ignore its later callbacks.
     *  The state is left as it is. */
    fun release() {
        disarmWatchdog()
        turn++
        val old = session
        // Cleared before destroy(), so a throwing destroy still leaves no session.
        session = null
        if (old != null) {
            runCatching { old.destroy() }
        }
    }

    private fun armWatchdog(afterMillis: Long) {
        disarmWatchdog()
        val myTurn = turn
        // Captures the turn at arming: once turn moves on, a run that timer.cancel missed does
        // nothing.
        val scheduled = Runnable { if (myTurn == turn) endStalledTurn() }
        watchdog = scheduled
        timer.schedule(afterMillis, scheduled)
    }

    private fun disarmWatchdog() {
        watchdog?.let { timer.cancel(it) }
        watchdog = null
    }

    /** No terminal event arrived in time: end the turn from what we have. */
    private fun endStalledTurn() {
        // Any other state, such as Result or Error, is left untouched.
        when (_state.value) {
            is TranscriptionState.Starting,
            is TranscriptionState.Listening,
            is TranscriptionState.Transcribing,
            -> {
                // release() keeps the state and lastPartial, so the partial text can still be
                // reported below.
                release()
                _state.value = if (lastPartial.isNotBlank()) {
                    TranscriptionState.Result(lastPartial)
                } else {
                    TranscriptionState.Error(TranscriptionError.NO_MATCH)
                }
            }
            else -> Unit
        }
    }

    private fun listenerFor(myTurn: Int) = object : RecognitionListener {
        private val live get() = myTurn == turn

        override fun onReadyForSpeech(params: Bundle?) {
            if (live) _state.value = TranscriptionState.Listening()
        }

        override fun onBeginningOfSpeech() = Unit

        override fun onRmsChanged(rmsdB: Float) {
            if (!live) return
            // Map rmsdB from roughly −2…+10 to 0…1 for the waveform.
            val level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
            (_state.value as? TranscriptionState.Listening)?.let {
                // Example: rmsdB 4 gives (4 + 2) / 12 = 0.5. Only a Listening state takes the
                // level; it is dropped while Starting.
                _state.value = it.copy(level = level)
            }
        }

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() {
            if (!live) return
            _state.value = TranscriptionState.Transcribing(lastPartial)
            // Re-arm so a platform that never delivers a terminal event still
            // frees the mic.
            armWatchdog(RESULT_TIMEOUT_MS)
        }

        override fun onResults(results: Bundle?) {
            if (!live) return
            disarmWatchdog()
            // An empty final result falls back to the last partial; NO_MATCH only when both are
            // blank.
            val text = TranscriptionEvents.bestText(results).ifBlank { lastPartial }
            _state.value = if (text.isBlank()) {
                TranscriptionState.Error(TranscriptionError.NO_MATCH)
            } else {
                TranscriptionState.Result(text)
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            if (!live) return
            val partial = TranscriptionEvents.bestText(partialResults)
            if (partial.isBlank()) return
            // Re-armed on each non-blank partial, so the pause timeout counts from the latest
            // words. Example: 57 s into the turn the wait is min(60 000 − 57 000, 6 000) = 3 000
            // ms; past 60 s it is 0.
            armAfterWords()
            lastPartial = partial
            // A partial arriving before onReadyForSpeech still moves the state to Listening.
            _state.value = when (val current = _state.value) {
                is TranscriptionState.Listening -> current.copy(partial = partial)
                else -> TranscriptionState.Listening(partial = partial)
            }
        }

        override fun onError(error: Int) {
            if (!live) return
            disarmWatchdog()
            // forceSystem is never cleared, so the switch lasts for this instance's lifetime.
            if (mode == RecognitionMode.ON_DEVICE &&
                TranscriptionEvents.shouldFallBackToSystem(error)
            ) {
                // Forget the on-device model for this instance; the next turn
                // runs on the system recognizer.
                forceSystem = true
                _state.value = TranscriptionState.Error(TranscriptionError.OFFLINE_UNAVAILABLE)
                return
            }
            _state.value = when {
                // A client error while already Idle stays Idle.
                error == SpeechRecognizer.ERROR_CLIENT &&
                        _state.value is TranscriptionState.Idle -> TranscriptionState.Idle
                else -> TranscriptionState.Error(TranscriptionEvents.error(error))
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    /** Once words arrive, shorten the wait to the pause timeout, bounded by
     *  what is left of the maximum turn length. */
    private fun armAfterWords() =
        armWatchdog(
            (MAX_TURN_MS - (elapsedRealtime() - turnStartedAt))
                .coerceAtMost(PAUSE_TIMEOUT_MS).coerceAtLeast(0),
        )

    private companion object {
        /** Longest a turn may run before it's ended. */
        const val MAX_TURN_MS = 60_000L

        /** Maximum pause once words have arrived. */
        const val PAUSE_TIMEOUT_MS = 6_000L

        /** Budget for the finalize pass. */
        const val RESULT_TIMEOUT_MS = 8_000L

        /** Wait for the user to start speaking at all. */
        const val NO_WORDS_TIMEOUT_MS = 10_000L
    }
}

/** Whether this state means a session is holding the microphone. */
val TranscriptionState.isMicrophoneBusy: Boolean
    get() = this is TranscriptionState.Listening ||
            this is TranscriptionState.Starting ||
            this is TranscriptionState.Transcribing
