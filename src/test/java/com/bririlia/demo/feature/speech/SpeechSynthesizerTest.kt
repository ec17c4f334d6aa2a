/*
 * Tests SpeechSynthesizer against Robolectric's TextToSpeech shadow. Voices are registered on the
 * shadow, the engine's init callback is fired by hand, and the tests read the chosen voice, the
 * queued text and the synthesizer's state. They cover which Spanish voice is picked and how voices
 * are labelled. They also cover what happens with no Spanish voice or a failed engine, and how a
 * network error partway through a reading moves it to an offline voice.
 */
package com.bririlia.demo.feature.speech

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpeechSynthesizerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a Spanish voice for the given country. Extra feature strings such as "notInstalled"
     * go into the voice's feature set.
     */
    private fun voice(name: String, country: String, quality: Int, network: Boolean, vararg features: String) =
        Voice(name, Locale("es", country), quality, Voice.LATENCY_NORMAL, network, features.toSet())

    /**
     * Voices go onto the shadow before the synthesizer is built, and init is reported only
     * afterwards, so the voice list is in place when init is handled. Passing TextToSpeech.ERROR
     * lets a test check a failed engine.
     */
    private fun engineWith(vararg voices: Voice, initStatus: Int = TextToSpeech.SUCCESS): Pair<SpeechSynthesizer, ShadowTextToSpeech> {
        voices.forEach { ShadowTextToSpeech.addVoice(it) }
        val synthesizer = SpeechSynthesizer(app)
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(initStatus)
        return synthesizer to engine
    }

    @Test
    fun picksAnInstalledOfflineLatinAmericanVoiceFirstUnlessTheUserChoseOne() {
        val (synthesizer, engine) = engineWith(
            voice("es-us-red", "US", Voice.QUALITY_VERY_HIGH, network = true),
            voice("es-es-local", "ES", Voice.QUALITY_HIGH, network = false),
            voice("es-mx-local", "MX", Voice.QUALITY_NORMAL, network = false),
            voice("es-ar-falta", "AR", Voice.QUALITY_VERY_HIGH, false, "notInstalled"),
            Voice("en-us-local", Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()),
        )
        // es-mx-local wins because it is installed, offline and Latin American. es-es-local has
        // higher quality but is from Spain, es-us-red needs the network, es-ar-falta is not
        // installed, and en-us-local is not Spanish.
        assertEquals(SynthesisState.Ready("es-mx-local"), synthesizer.state.value)
        // The labels follow the same preference order. The uninstalled and English voices are left
        // out, quality is named only above normal, and the network voice is marked as using
        // internet.
        assertEquals(
            listOf(
                "Español de México · voz 1",
                "Español de España · voz 1 · calidad alta",
                "Español latino (EE. UU.) · voz 1 · calidad muy alta · usa internet",
            ),
            synthesizer.voiceOptions().map { it.label },
        )
        // A user choice overrides the automatic pick, both on the engine and in the published
        // state.
        synthesizer.setPreferences("es-es-local", 1.1f)
        assertEquals("es-es-local", engine.currentVoice.name)
        assertEquals(SynthesisState.Ready("es-es-local"), synthesizer.state.value)
    }

    @Test
    fun withoutASpanishVoiceOrAWorkingEngineThereIsNoSpeech() {
        val (noSpanish, _) = engineWith(
            Voice("en-us-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()),
        )
        assertEquals(SynthesisState.Unavailable, noSpanish.state.value)
        // With state Unavailable, speak returns null, so the caller gets no utterance id.
        assertNull(noSpanish.speak("Hola"))

        val (broken, _) = engineWith(initStatus = TextToSpeech.ERROR)
        assertFalse(runBlocking { broken.awaitReady(10) })
    }

    @Test
    fun aNetworkErrorMidReadingGoesOnFromThatParagraphWithAnOfflineVoiceForGood() {
        val (synthesizer, engine) = engineWith(
            voice("es-us-red", "US", Voice.QUALITY_VERY_HIGH, network = true),
            voice("es-mx-local", "MX", Voice.QUALITY_NORMAL, network = false),
        )
        synthesizer.setPreferences("es-us-red", 1f)
        assertEquals("es-us-red", engine.currentVoice.name)
        var finished: String? = null
        // The two paragraphs are queued as separate utterances, and the error id "$id#1" refers to
        // the second one.
        val id = synthesizer.speak("Primer párrafo.\n\nSegundo párrafo.") { finished = it }!!
        engine.utteranceProgressListener.onError("$id#1", VoiceFallback.ERROR_NETWORK)

        assertEquals("es-mx-local", engine.currentVoice.name)
        // The second paragraph appears twice: once as first queued, and again when it is re-queued
        // on the offline voice.
        assertEquals(listOf("Primer párrafo.", "Segundo párrafo.", "Segundo párrafo."), engine.spokenTextList)
        assertNull(finished)
        // The engine then reads the rest; the reading ends once, under the new id.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(finished)
        // The reading finishes under a new id, not the one speak returned.
        assertNotEquals(id, finished)
        assertEquals(SynthesisState.Ready("es-mx-local"), synthesizer.state.value)

        // Offline for good: the chosen network voice is not taken back, and a later error just ends.
        synthesizer.setPreferences("es-us-red", 1f)
        // After the fallback, the network voice stays refused even when chosen again.
        assertEquals("es-mx-local", engine.currentVoice.name)
        var ended: String? = null
        val next = synthesizer.speak("Otra respuesta.") { ended = it }!!
        engine.utteranceProgressListener.onError("$next#0", VoiceFallback.ERROR_NETWORK)
        assertEquals(next, ended)
    }
}
