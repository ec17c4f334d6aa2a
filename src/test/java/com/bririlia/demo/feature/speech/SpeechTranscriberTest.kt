/*
 * Tests SpeechTranscriber against Robolectric's SpeechRecognizer shadow. A fake recognition
 * service is installed, recognizer callbacks are fired by hand, and the main looper's clock is
 * advanced so the transcriber's timers run. The tests cover the watchdog limits that end a turn
 * and how recognizer errors and results become TranscriptionState values. They also check that a
 * cancelled turn's callbacks are ignored, and that a failed on-device turn moves later turns to
 * the system recognizer.
 */
package com.bririlia.demo.feature.speech

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpeechTranscriberTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = ComponentName("com.example.voz", "com.example.voz.Reconocedor")
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Registers a service that answers the recognition interface, so a recognizer can be found.
     * The second test removes it to reach NO_RECOGNIZER.
     */
    @Before
    fun installRecognitionService() {
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    /**
     * Takes the most recently created recognizer shadow, so callbacks go to the turn started last.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun words(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    /**
     * Advances the main looper's clock by ms, running every task that falls due in that span.
     */
    private fun pass(ms: Long) = looper.idleFor(Duration.ofMillis(ms))

    /**
     * Idles the main looper after start, so pending work runs before the test fires any recognizer
     * callback.
     */
    private fun SpeechTranscriber.begin() {
        start()
        looper.idle()
    }

    @Test
    fun watchdogEndsSilentPausedOverlongAndUnfinishedTurns() {
        val transcriber = SpeechTranscriber(app)
        // Nothing heard for 10 s: no match, and the microphone is released.
        transcriber.begin()
        // No onReadyForSpeech has been sent, so the state stays Starting until the 10 s mark.
        pass(9_999)
        assertEquals(TranscriptionState.Starting, transcriber.state.value)
        pass(1)
        assertEquals(TranscriptionState.Error(TranscriptionError.NO_MATCH), transcriber.state.value)
        assertTrue(recognizer().isDestroyed)

        // A 6 s pause after words ends the turn with them.
        transcriber.begin()
        recognizer().triggerOnReadyForSpeech(Bundle())
        recognizer().triggerOnPartialResults(words("hola"))
        assertEquals(TranscriptionState.Listening(partial = "hola"), transcriber.state.value)
        // 5_999 ms after the partial the microphone is still busy. At 6_000 the partial becomes
        // the result.
        pass(5_999)
        assertTrue(transcriber.state.value.isMicrophoneBusy)
        pass(1)
        assertEquals(TranscriptionState.Result("hola"), transcriber.state.value)

        // However many words keep coming, a turn ends 60 s after it started.
        transcriber.begin()
        // Twelve partials arrive 5 s apart, the last at 55_000. Each gap is shorter than the 6 s
        // pause limit, so only the overall 60 s limit can end this turn.
        repeat(12) {
            recognizer().triggerOnPartialResults(words("parte $it"))
            if (it < 11) pass(5_000)
        }
        // 55_000 + 4_999 = 59_999, so the turn is still listening. One more millisecond reaches
        // 60_000.
        pass(4_999)
        assertEquals(TranscriptionState.Listening(partial = "parte 11"), transcriber.state.value)
        pass(1)
        assertEquals(TranscriptionState.Result("parte 11"), transcriber.state.value)

        // Stopped by the user, but no final result within 8 s: the last words are the result.
        transcriber.begin()
        recognizer().triggerOnPartialResults(words("adiós"))
        transcriber.stop()
        // stop keeps the last partial as Transcribing while the final result is awaited.
        assertEquals(TranscriptionState.Transcribing("adiós"), transcriber.state.value)
        pass(7_999)
        assertEquals(TranscriptionState.Transcribing("adiós"), transcriber.state.value)
        pass(1)
        assertEquals(TranscriptionState.Result("adiós"), transcriber.state.value)
    }

    @Test
    fun recognizerErrorsAndResultsBecomeWhatTheUserSees() {
        val transcriber = SpeechTranscriber(app)
        // Starts a turn, fires the given events, reads the state and then calls consume, so the
        // next turn does not begin from this turn's outcome.
        fun turn(events: ShadowSpeechRecognizer.() -> Unit): TranscriptionState {
            transcriber.begin()
            recognizer().events()
            return transcriber.state.value.also { transcriber.consume() }
        }
        fun error(error: TranscriptionError) = TranscriptionState.Error(error)

        assertEquals(error(TranscriptionError.NETWORK), turn { triggerOnError(SpeechRecognizer.ERROR_NETWORK_TIMEOUT) })
        assertEquals(error(TranscriptionError.NO_MATCH), turn { triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT) })
        assertEquals(
            error(TranscriptionError.PERMISSION),
            turn { triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) },
        )
        assertEquals(error(TranscriptionError.BUSY), turn { triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY) })
        // On the system recognizer a language error is shown, not retried.
        assertEquals(
            error(TranscriptionError.LANGUAGE),
            turn { triggerOnError(TranscriptionEvents.ERROR_LANGUAGE_NOT_SUPPORTED) },
        )
        assertEquals(error(TranscriptionError.UNKNOWN), turn { triggerOnError(11) })
        // The final text is trimmed of surrounding spaces.
        assertEquals(TranscriptionState.Result("hola"), turn { triggerOnResults(words("  hola  ")) })
        assertEquals(
            TranscriptionState.Result("casi"),
            turn { triggerOnPartialResults(words("casi")); triggerOnResults(Bundle()) },
        )
        assertEquals(error(TranscriptionError.NO_MATCH), turn { triggerOnResults(Bundle()) })

        // Callbacks of a cancelled turn are ignored.
        transcriber.begin()
        val cancelled = recognizer()
        transcriber.cancel()
        cancelled.triggerOnResults(words("tarde"))
        // The late result from the cancelled recognizer is dropped, and the state stays Idle.
        assertEquals(TranscriptionState.Idle, transcriber.state.value)

        shadowOf(app.packageManager).removeService(service)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        // With no service and no on-device recognition, start fails at once, without the looper
        // being idled.
        transcriber.start()
        assertEquals(error(TranscriptionError.NO_RECOGNIZER), transcriber.state.value)
    }

    @Test
    fun aFailedOnDeviceTurnMovesLaterTurnsToTheSystemRecognizer() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        val transcriber = SpeechTranscriber(app)
        // Until the support probe answers, the planned mode is the system recognizer.
        assertEquals(RecognitionMode.SYSTEM, transcriber.plannedMode()) // until the probe answers
        recognizer().triggerSupportResult(
            RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("es-MX")).build(),
        )
        looper.idle()
        // Once es-MX is reported as installed on the device, on-device recognition is planned.
        assertEquals(RecognitionMode.ON_DEVICE, transcriber.plannedMode())

        transcriber.begin()
        // The on-device turn asks the recognizer to prefer offline recognition.
        assertTrue(recognizer().lastRecognizerIntent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false))
        recognizer().triggerOnError(TranscriptionEvents.ERROR_LANGUAGE_UNAVAILABLE)
        assertEquals(TranscriptionState.Error(TranscriptionError.OFFLINE_UNAVAILABLE), transcriber.state.value)
        // After this failure, later turns are planned on the system recognizer.
        assertEquals(RecognitionMode.SYSTEM, transcriber.plannedMode())
    }
}
