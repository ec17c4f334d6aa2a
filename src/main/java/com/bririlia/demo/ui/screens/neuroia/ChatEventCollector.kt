package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bririlia.demo.feature.speech.SpeechSynthesizer
import com.bririlia.demo.feature.speech.SpeechTranscriber
import com.bririlia.demo.feature.speech.SynthesisState
import com.bririlia.demo.feature.speech.isMicrophoneBusy
import com.bririlia.demo.feature.voice.AudioTurnPolicy
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.SafetyHandoff
import com.bririlia.demo.ui.navigation.SafetyScreenRoute
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector

/**
 * Recoge los eventos del chat de NeuroIaChatScreen: lee en voz alta las respuestas del
 * asistente y abre la pantalla de seguridad cuando se pide.
 */
internal class ChatEventCollector(
    private val synthesizer: SpeechSynthesizer,
    private val navigator: Navigator,
    private val visible: AtomicBoolean,
    private val vm: NeuroIaChatViewModel,
    private val uiState: State<ChatUiState>,
    private val transcriber: SpeechTranscriber,
    private val micNotice: MutableState<String>,
    private val readingCameraNote: MutableState<Boolean>,
    private val scheduleResume: () -> Unit,
) : FlowCollector<ChatEvent> {

    /**
     * Events are handled one at a time, so a Speak suspended in awaitReady delays the later events
     * of this flow.
     */
    override suspend fun emit(value: ChatEvent) {
        when (val event = value) {
            is ChatEvent.Speak -> {
                // This is checked first so that a reply which may not be read never waits for
                // readiness.
                if (!maySpeak(event)) return
                if (!synthesizer.awaitReady()) {
                    // La voz no está disponible en este dispositivo; el aviso sólo se
                    // muestra si la pantalla sigue visible.
                    if (visible.get()) {
                        micNotice.value =
                            "La lectura en voz alta no está disponible en este teléfono. " +
                                "Puedes seguir leyendo las respuestas."
                    }
                } else if (maySpeak(event)) {
                    // Checked again after the wait because listening, visibility or speaking state
                    // may have changed. A failed recheck drops the reply with no notice.
                    readingCameraNote.value = event.cameraNote
                    synthesizer.speak(event.text) {
                        // Al terminar se limpia la nota de cámara; tras una respuesta
                        // normal se programa la reanudación.
                        readingCameraNote.value = false
                        // Camera notes never schedule a resume. Only normal replies do.
                        if (!event.cameraNote) scheduleResume()
                    }
                }
            }
            is ChatEvent.OpenSafety -> {
                // Interrumpe cualquier lectura de voz activa.
                synthesizer.stop()
                // Pasa los recursos de ayuda a la pantalla de seguridad.
                SafetyHandoff.resources.value = event.resources
                // The resources are set before navigating, so the safety screen finds them on
                // arrival.
                navigator.go(SafetyScreenRoute(true))
            }
        }
    }

    /**
     * Se evalúa en el momento de la llamada, antes y después de esperar al sintetizador:
     * la política de turnos de audio decide si se lee la respuesta, y las notas de cámara
     * necesitan además el permiso del VM y que no haya otra lectura en curso.
     */
    private fun maySpeak(event: ChatEvent.Speak): Boolean =
        AudioTurnPolicy.shouldSpeakReply(
            uiState.value.spokenResponses,
            transcriber.state.value.isMicrophoneBusy,
            visible.get(),
        ) && (!event.cameraNote || (vm.maySpeakCameraNote() &&
            synthesizer.state.value !is SynthesisState.Speaking))
}
