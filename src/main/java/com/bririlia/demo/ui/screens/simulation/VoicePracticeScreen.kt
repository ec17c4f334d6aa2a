/*
 * Runs a spoken practice session in which the user answers questions out loud or by typing, driven
 * by a session ViewModel and two speech engines. Route codes pick a scenario and intensity, which
 * key the ViewModel. A single VoiceState, changed mostly through VoiceStateMachine.reduce, is
 * shared by the lifecycle observer, the event and transcription effects and the UI. Transcriber
 * states become reducer events that fill a draft; the user reviews or edits the draft and sends it
 * to the model. Capture always goes consent, then runtime permission, then beginListening, which
 * checks the shared foreground flag and stops synthesis before opening the microphone.
 */
package com.bririlia.demo.ui.screens.simulation

import android.Manifest
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.createSavedStateHandle
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.SimulationIntensity
import com.bririlia.demo.core.model.SimulationScenario
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.feature.speech.RecognitionMode
import com.bririlia.demo.feature.speech.SpeechSynthesizer
import com.bririlia.demo.feature.speech.SpeechTranscriber
import com.bririlia.demo.feature.speech.TranscriptionState
import com.bririlia.demo.feature.voice.VoiceEvent
import com.bririlia.demo.feature.voice.VoicePhase
import com.bririlia.demo.feature.voice.VoiceState
import com.bririlia.demo.feature.voice.VoiceStateMachine
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.BackgroundStyle
import com.bririlia.demo.ui.components.ConsentSheet
import com.bririlia.demo.ui.components.ErrorNotice
import com.bririlia.demo.ui.components.PrimaryButton
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.components.StatusPill
import com.bririlia.demo.ui.navigation.Achievement
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.permissions.PermissionStatus
import com.bririlia.demo.ui.permissions.rememberRuntimePermission
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * Number of answers in a session; it caps the question counter and decides which send is marked as
 * the last one.
 */
private const val QUESTIONS = 5

@Composable
fun VoicePracticeScreen(scenario: String, intensity: String, navigator: Navigator) {
    // Mapeo inverso: la ruta lleva wire codes, no displayNames.
    val sc = SimulationScenario.entries.firstOrNull { it.wire == scenario } ?: SimulationScenario.JOB_INTERVIEW
    val level = SimulationIntensity.entries.firstOrNull { it.wire == intensity } ?: SimulationIntensity.GENTLE

    // Un ViewModel por escenario e intensidad.
    val key = "voice-${scenario}-${intensity}"
    val container = LocalAppContainer.current
    val model: SimulationViewModel = viewModel(
        key = key,
        factory = viewModelFactory {
            initializer {
                createSavedStateHandle()
                SimulationViewModel(sc, level, container.neuroIa, container.activities, container.settings, true)
            }
        },
    )
    val state by model.state.collectAsStateWithLifecycle()

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The value stays null until the first emission, and a null value fails the GRANTED check in
    // startListening, so an early tap opens the consent sheet.
    val prefs by container.settings.preferences.collectAsStateWithLifecycle(null)
    // remember keeps one transcriber and one synthesizer for the life of this composition; the
    // disposable below is handed the same instances.
    val transcriber = remember { SpeechTranscriber(context) }
    val synthesizer = remember { SpeechSynthesizer(context) }
    val transcription by transcriber.state.collectAsStateWithLifecycle()

    val lifecycleOwner = LocalLifecycleOwner.current
    // The flag is seeded from the current lifecycle state, so it is correct even before the
    // observer sees its first event, and the observer keeps it current after that.
    val foreground = remember { AtomicBoolean(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }

    // Máquina de estados de voz.
    val voice = remember { mutableStateOf(VoiceState(VoicePhase.THINKING)) }
    // The MutableState is read on every access, so the long-lived observer and callbacks below
    // always see the latest phase, not the one at capture time.
    var voiceState by voice

    // Ciclo de vida: detener voz y micrófono al ir a segundo plano.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> foreground.set(true)
                Lifecycle.Event.ON_STOP -> {
                    foreground.set(false)
                    transcriber.cancel()
                    synthesizer.stop()
                    // Cancel is sent only for phases that hold the microphone or the speaker; a
                    // draft under review or an error is kept across going to the background.
                    if (voiceState.phase == VoicePhase.LISTENING || voiceState.phase == VoicePhase.TRANSCRIBING || voiceState.phase == VoicePhase.SPEAKING)
                        voiceState = VoiceStateMachine.reduce(voiceState, VoiceEvent.Cancel)
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Clearing the flag on dispose makes beginListening refuse to start capture from any
        // callback that runs after the screen is gone; the engines are released with it.
        VoicePracticeDisposable(foreground, lifecycleOwner, observer, transcriber, synthesizer)
    }

    val mutedState = remember { mutableStateOf(false) }
    var muted by mutedState
    var showConsent by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }

    // Permiso de micrófono.
    val mic = rememberRuntimePermission(Manifest.permission.RECORD_AUDIO) { status ->
        if (status == PermissionStatus.GRANTED) {
            beginListening(foreground, voiceState, synthesizer, transcriber) { voiceState = it }
        } else {
            notice = if (status == PermissionStatus.PERMANENTLY_DENIED)
                "El micrófono está bloqueado. Puedes responder escribiendo o activarlo en Ajustes."
            else "Puedes responder escribiendo tu respuesta."
        }
    }

    // Eventos de la sesión (una sola vez): respuestas habladas y crisis → pantalla de seguridad.
    LaunchedEffect(Unit) {
        // The collector gets the mutedState and voice holders themselves, not their current
        // values, so it can read the latest mute setting and write the phase for as long as it
        // runs.
        model.events.collect(VoicePracticeEventCollector(transcriber, synthesizer, navigator, foreground, mutedState, voice))
    }

    // Error de la sesión → transición Failure.
    LaunchedEffect(state.error) {
        // The effect restarts whenever the error value changes; when the error is cleared to null,
        // let skips the reduce.
        state.error?.let { voiceState = VoiceStateMachine.reduce(voiceState, VoiceEvent.Failure(it.userMessage)) }
    }

    // Estados del transcriptor → máquina de estados.
    LaunchedEffect(transcription) {
        // Each new transcriber state is turned into one reducer event; a value equal to the
        // previous one does not restart the effect.
        when (val t = transcription) {
            is TranscriptionState.Listening -> if (t.partial.isNotBlank())
                voiceState = VoiceStateMachine.reduce(voiceState, VoiceEvent.Partial(t.partial))
            is TranscriptionState.Transcribing ->
                voiceState = VoiceStateMachine.reduce(voiceState, VoiceEvent.EndOfSpeech)
            is TranscriptionState.Result -> {
                voiceState = VoiceStateMachine.reduce(voiceState, VoiceEvent.Transcript(t.text))
                // The transcript goes to the machine first and is consumed afterwards, so it is
                // never handed back before it has been recorded.
                transcriber.consume()
            }
            is TranscriptionState.Error -> {
                notice = t.error.message
                // A transcription error cancels the phase and shows its message, which also opens
                // the text field so the user can type instead.
                voiceState = VoiceStateMachine.reduce(voiceState, VoiceEvent.Cancel)
                transcriber.consume()
            }
            else -> Unit
        }
    }

    // Al terminar, detener la voz.
    LaunchedEffect(state.finished, state.activityId) {
        // Speech is stopped only after the session is finished and an activity id exists, the same
        // condition that shows the achievement button.
        if (state.finished && state.activityId != null) synthesizer.stop()
    }

    // This chain keeps consent before the system prompt. With consent GRANTED and the permission
    // permanently denied, a tap opens app settings; with it merely denied, it asks again.
    val startListening: () -> Unit = {
        notice = null
        synthesizer.stop()   // nunca superponer audio al micrófono
        when {
            prefs?.microphoneConsent != ConsentState.GRANTED -> showConsent = true
            !mic.isGranted -> if (mic.status == PermissionStatus.PERMANENTLY_DENIED) mic.openAppSettings() else mic.request()
            else -> beginListening(foreground, voiceState, synthesizer, transcriber) { voiceState = it }
        }
    }
    // The newest assistant message serves as the current question; before any arrives it is null
    // and the card shows the placeholder.
    val lastQuestion = state.messages.lastOrNull { it.role == ChatRole.ASSISTANT }?.content

    PsicoScreen(title = "Práctica por voz", background = BackgroundStyle.TopGlow, topBar = {
        PsicoTopBar(onBack = navigator::back) { }
    }) {
        // Encabezado
        Text(
            buildAnnotatedString {
                append("Práctica: ")
                withStyle(SpanStyle(color = BririLiaColors.violet)) { append(sc.title.lowercase()) }
            },
            color = BririLiaColors.pale, style = BririLiaTextStyles.title,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        StatusPill("${sc.title} por voz · ${level.title}", modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(8.dp))

        // The orb grows with the input level only while listening, by 6% of that level; a level of
        // 0.5 gives a scale of 1.03.
        val listening = voiceState.phase == VoicePhase.LISTENING
        AssetImage(
            R.drawable.voice_orb,
            when (voiceState.phase) {
                VoicePhase.LISTENING -> "Escuchando"
                VoicePhase.SPEAKING -> "Hablando"
                VoicePhase.THINKING -> "Pensando"
                else -> "En espera"
            },
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .aspectRatio(1.1199495f)
                .align(Alignment.CenterHorizontally)
                .scale(if (listening)
                    1f + 0.06f * ((transcription as? TranscriptionState.Listening)?.level ?: 0f) else 1f),
        )
        Text(
            when (voiceState.phase) {
                VoicePhase.LISTENING -> voiceState.draft.ifBlank { "Te escucho… toca el micrófono para terminar." }
                VoicePhase.THINKING -> "Tu interlocutor está pensando…"
                VoicePhase.SPEAKING -> "Escucha la pregunta. Puedes interrumpir tocando el micrófono."
                VoicePhase.TRANSCRIBING -> "Transcribiendo…"
                VoicePhase.REVIEWING -> "Revisa tu respuesta antes de enviarla."
                VoicePhase.ERROR -> "Algo no salió bien."
                VoicePhase.IDLE -> "Habla con calma. No necesitas hacerlo perfecto."
            },
            color = BririLiaColors.lavender, style = BririLiaTextStyles.body,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        )

        Spacer(Modifier.height(14.dp))
        PsicoCard(Modifier.fillMaxWidth(), padding = 16.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With 0 answers this reads 1 of 5; after 5 answers, 6 is clamped to 5, so
                        // it never reads 6 of 5.
                        Text(
                            "Pregunta ${(state.answers + 1).coerceAtMost(QUESTIONS)} de $QUESTIONS",
                            color = BririLiaColors.lavender, style = BririLiaTextStyles.bodySmall,
                        )
                        Spacer(Modifier.width(10.dp))
                        QuestionProgress(state.answers, QUESTIONS)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(lastQuestion ?: "Preparando la primera pregunta…",
                        color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle)
                }
                AssetImage(R.drawable.mascot_ring_waving, null, modifier = Modifier.width(54.dp).aspectRatio(0.6122449f))
            }
        }

        // Transcripción editable antes de enviar; también para responder escribiendo.
        if (voiceState.phase == VoicePhase.REVIEWING || (notice != null && !state.finished)) {
            Spacer(Modifier.height(12.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(BririLiaShapes.field)
                    .border(1.dp, BririLiaColors.violet, BririLiaShapes.field)
                    .padding(14.dp),
            ) {
                if (voiceState.draft.isEmpty()) Text(
                    "Tu respuesta…", color = BririLiaColors.lavender, style = BririLiaTextStyles.body,
                )
                // Any edit forces REVIEWING and keeps at most 2000 characters, so pasting 2500
                // characters keeps the first 2000.
                BasicTextField(
                    value = voiceState.draft,
                    onValueChange = {
                        voiceState = voiceState.copy(phase = VoicePhase.REVIEWING, draft = it.take(2000))
                    },
                    textStyle = BririLiaTextStyles.body.copy(color = BririLiaColors.pale),
                    cursorBrush = SolidColor(BririLiaColors.violet),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp)
                        .semantics { contentDescription = "Respuesta transcrita, editable" },
                )
            }
            Spacer(Modifier.height(10.dp))
            // The draft is read before Submit is reduced, so the text sent is the one on screen.
            // With 4 answers, 4 + 1 >= 5 marks this send as the last one.
            PrimaryButton(
                "Enviar respuesta",
                onClick = {
                    val text = voiceState.draft
                    voiceState = VoiceStateMachine.reduce(voiceState, VoiceEvent.Submit)
                    notice = null
                    model.send(text, state.answers + 1 >= QUESTIONS)
                },
                enabled = voiceState.draft.isNotBlank() && !state.sending,
            )
        }

        notice?.let {
            Spacer(Modifier.height(8.dp))
            // Only a permanent denial offers the settings action; other notices show no retry
            // button.
            ErrorNotice(it,
                onRetry = if (mic.status == PermissionStatus.PERMANENTLY_DENIED) mic::openAppSettings else null,
                retryLabel = "Abrir ajustes")
        }
        state.error?.let {
            Spacer(Modifier.height(8.dp))
            // The voice phase is cancelled before the retry so no stale listening or speaking
            // phase outlives the failed request.
            ErrorNotice(it.userMessage, onRetry = {
                voiceState = VoiceStateMachine.reduce(voiceState, VoiceEvent.Cancel)
                model.retry()
            })
        }

        Spacer(Modifier.height(18.dp))
        // A finished session replaces the control ring; the achievement link only appears once an
        // activity id exists.
        if (state.finished) {
            if (state.activityId != null) PrimaryButton("Ver mi logro", onClick = { navigator.go(Achievement("VOICE_PRACTICE")) })
            Spacer(Modifier.height(8.dp))
            SecondaryButton("Volver", onClick = navigator::back)
        } else {
            // Anillo de controles.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                ControlButton(R.drawable.ui_btn_mute, if (muted) "Activar voz" else "Silenciar", 60.dp) {
                    muted = !muted
                    if (muted) synthesizer.stop()
                }
                // While listening, a tap stops capture so the transcript still arrives through the
                // Result path. In SPEAKING a tap starts listening, and that silences the question
                // first.
                ControlButton(R.drawable.ui_mic_glow, if (listening) "Terminar de hablar" else "Hablar", 96.dp) {
                    if (listening) {
                        transcriber.stop()
                    } else if (voiceState.phase != VoicePhase.THINKING) startListening()
                }
                ControlButton(R.drawable.ui_btn_end, "Terminar práctica", 60.dp) {
                    // Audio and capture are shut down before the model is told to finish, so
                    // nothing keeps speaking or listening after the session ends.
                    synthesizer.stop(); transcriber.cancel(); model.finish()
                }
            }
        }
    }

    // Consentimiento de micrófono.
    if (showConsent) {
        ConsentSheet(
            "Practicar hablando",
            listOf(
                "El micrófono se activa solo cuando tocas el botón y se apaga al terminar tu respuesta.",
                if (transcriber.plannedMode() == RecognitionMode.ON_DEVICE)
                    "El reconocimiento de voz ocurre en tu teléfono."
                else "El reconocimiento lo hace el servicio de voz de tu teléfono, que puede usar internet.",
                "Psico Care no graba ni guarda audio. Verás el texto y podrás corregirlo antes de enviarlo.",
            ),
            "Usar el micrófono",
            {
                // Consent is saved in the background and not awaited; capture starts at once if
                // permission is held, otherwise the permission callback above starts it after a
                // grant.
                showConsent = false
                scope.launch { grantMicrophoneConsent(container) }
                if (mic.isGranted) beginListening(foreground, voiceState, synthesizer, transcriber) { voiceState = it }
                else mic.request()
            },
            {
                showConsent = false
                scope.launch { declineMicrophoneConsent(container) }
                notice = "Puedes responder escribiendo tu respuesta."
                // Declining sets REVIEWING directly with copy, not through the reducer, and keeps
                // any existing draft so the user can type an answer.
                voiceState = voiceState.copy(phase = VoicePhase.REVIEWING)
            },
        )
    }
}

/** Botón del anillo de controles. */
@Composable
private fun ControlButton(icon: Int, label: String, size: Dp, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(size)
                .clip(BririLiaShapes.circle)
                .clickable(role = Role.Button, onClickLabel = label, onClick = onClick)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            AssetImage(icon, null, modifier = Modifier.size(size))
        }
        Spacer(Modifier.height(6.dp))
        // A fixed 96 dp label width matches the largest button, so labels under the 60 dp and 96
        // dp buttons wrap at the same width.
        Text(label, color = BririLiaColors.pale, style = BririLiaTextStyles.bodySmall,
            textAlign = TextAlign.Center, modifier = Modifier.width(96.dp))
    }
}

/**
 * Takes the state as a value and returns the new one through update, so each caller decides where
 * the result is stored.
 */
private fun beginListening(
    foreground: AtomicBoolean, state: VoiceState,
    synthesizer: SpeechSynthesizer, transcriber: SpeechTranscriber,
    update: (VoiceState) -> Unit,
) {
    // This check also covers callbacks that arrive after disposal, when the flag has been cleared.
    if (!foreground.get()) return   // no capturar con la app en segundo plano
    synthesizer.stop()              // el mic nunca oye la voz propia
    // The phase changes to listening before the transcriber starts, so the first transcriber state
    // is reduced from LISTENING and not from an older phase.
    update(VoiceStateMachine.reduce(state, VoiceEvent.StartListening))
    transcriber.start()
}
