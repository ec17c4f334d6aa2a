/*
 * Turns simulation events into navigation, speech output and voice state changes for the voice
 * practice screen. The visible flag and muted state are shared with the screen, and the visible
 * flag decides both whether a reply is spoken and whether the end of speech is recorded.
 */
package com.bririlia.demo.ui.screens.simulation

import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.MutableState

import com.bririlia.demo.feature.speech.SpeechSynthesizer
import com.bririlia.demo.feature.speech.SpeechTranscriber
import com.bririlia.demo.feature.speech.isMicrophoneBusy
import com.bririlia.demo.feature.voice.AudioTurnPolicy
import com.bririlia.demo.feature.voice.VoiceEvent
import com.bririlia.demo.feature.voice.VoicePhase
import com.bririlia.demo.feature.voice.VoiceState
import com.bririlia.demo.feature.voice.VoiceStateMachine
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.SafetyHandoff
import com.bririlia.demo.ui.navigation.SafetyScreenRoute

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.FlowCollector

internal class VoicePracticeEventCollector(
    private val transcriber: SpeechTranscriber,
    private val synthesizer: SpeechSynthesizer,
    private val navigator: Navigator,
    private val visible: AtomicBoolean,
    private val muted: MutableState<Boolean>,
    private val voice: MutableState<VoiceState>,
) : FlowCollector<SimulationEvent> {
    override suspend fun emit(event: SimulationEvent) {
        when (event) {
            is SimulationEvent.OpenSafety -> {
                synthesizer.stop()
                // Resources are published to shared handoff state before navigating, so the safety
                // screen can read them.
                SafetyHandoff.resources.value = event.resources
                navigator.go(SafetyScreenRoute(true))
            }
            is SimulationEvent.Spoken -> {
                // Replies arriving while the microphone is busy are dropped: no state change and
                // no speech.
                if (transcriber.state.value.isMicrophoneBusy) return
                // The policy is checked again once the engine is ready, as it may have changed while waiting.
                val canSpeak = maySpeak() && synthesizer.awaitReady() && maySpeak()
                // The phase is forced to THINKING before reducing, so the reply always starts from
                // that phase; canSpeak tells the reducer whether speech follows.
                voice.value = VoiceStateMachine.reduce(
                    voice.value.copy(phase = VoicePhase.THINKING),
                    VoiceEvent.Reply(event.text, canSpeak),
                )
                if (canSpeak) {
                    synthesizer.speak(event.text) {
                        // The finished-speech update is posted to the main looper, whatever thread
                        // the synthesizer calls back on.
                        Handler(Looper.getMainLooper()).post {
                            // Skipped once disposed, so a late callback cannot change state for a
                            // screen that is gone.
                            if (visible.get()) {
                                voice.value = VoiceStateMachine.reduce(voice.value, VoiceEvent.SpeechFinished)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the unmuted, microphone-busy and visible flags fresh on each call and passes them to
     * AudioTurnPolicy.
     */
    private fun maySpeak() = AudioTurnPolicy.shouldSpeakReply(
        !muted.value,
        transcriber.state.value.isMicrophoneBusy,
        visible.get(),
    )
}
