/*
 * Runs the NeuroIA chat screen: it builds the view model from the route's arguments, draws its
 * ChatUiState, and connects three device features to it. Those features are dictation through
 * SpeechTranscriber, spoken replies through SpeechSynthesizer, and an optional camera gated by
 * PresenceAccess on hardware, presence consent and permission. For both dictation and the camera,
 * a consent stored in AppPreferences is asked before the Android permission. Lifecycle events gate
 * all of this: on stop the screen is marked hidden, pending mic resumes are dropped, dictation is
 * cancelled, speech is silenced and the view model is told. View-model events go through
 * ChatEventCollector, which also receives scheduleResume for hands-free listening.
 */
package com.bririlia.demo.ui.screens.neuroia

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageOrigin
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.data.local.preferences.AppPreferences
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.feature.camera.CameraMode
import com.bririlia.demo.feature.camera.VisualFailure
import com.bririlia.demo.feature.speech.RecognitionMode
import com.bririlia.demo.feature.speech.SpeechSynthesizer
import com.bririlia.demo.feature.speech.SpeechTranscriber
import com.bririlia.demo.feature.speech.SynthesisState
import com.bririlia.demo.feature.speech.TranscriptionState
import com.bririlia.demo.feature.speech.isMicrophoneBusy
import com.bririlia.demo.feature.voice.AudioTurnPolicy
import com.bririlia.demo.ui.components.ChatBubble
import com.bririlia.demo.ui.components.ChatComposer
import com.bririlia.demo.ui.components.ConsentSheet
import com.bririlia.demo.ui.components.DemoModeBanner
import com.bririlia.demo.ui.components.ErrorNotice
import com.bririlia.demo.ui.components.HistoryButton
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.RoundAssetButton
import com.bririlia.demo.ui.components.RoundedNote
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.components.SpeakerToggle
import com.bririlia.demo.ui.components.StatusPill
import com.bririlia.demo.ui.components.SupportResourcesCard
import com.bririlia.demo.ui.components.rememberChatScrollFollow
import com.bririlia.demo.ui.navigation.ConversationHistory
import com.bririlia.demo.ui.navigation.HumanConnection
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.containerViewModel
import com.bririlia.demo.ui.permissions.PermissionStatus
import com.bririlia.demo.ui.permissions.RuntimePermission
import com.bririlia.demo.ui.permissions.rememberRuntimePermission
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * Chat con NeuroIA. La ruta trae el modo (wire), la entrada de diario sobre la que se reflexiona
 * (-1 sin entrada), la conversación pedida y si se empieza una nueva.
 */
@Composable
fun NeuroIaChatScreen(
    mode: String,
    journalEntryId: Long,
    nav: Navigator,
    conversationId: String? = null,
    fresh: Boolean = false,
) {
    // Read directly as well as through the view model, because consents, the profile and the
    // camera vision provider are used by this screen itself.
    val container = LocalAppContainer.current
    // Passes the route's mode through NeuroIaMode.fromWire, together with the requested
    // conversation and the fresh flag. The factory runs only when the store has no view model of
    // this type yet.
    val vm = containerViewModel { c, _ ->
        NeuroIaChatViewModel(
            mode = NeuroIaMode.fromWire(mode),
            journalEntryId = journalEntryId,
            neuroIa = c.neuroIa,
            conversations = c.conversations,
            journal = c.journal,
            settings = c.settings,
            requestedConversationId = conversationId,
            startFresh = fresh,
            vision = c.vision,
        )
    }
    // uiState is kept as a State so that callbacks and delayed runnables read uiState.value at the
    // moment they run. ui is the snapshot this composition draws.
    val uiState = vm.state.collectAsStateWithLifecycle()
    val ui = uiState.value
    // Defaults until the first emission: every consent reads as not granted.
    val prefsState = container.settings.preferences.collectAsStateWithLifecycle(AppPreferences())
    // The same split as uiState: prefsState serves callbacks that run later, and prefs serves
    // drawing and effect keys.
    val prefs = prefsState.value

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Checked once per composition lifetime, with no key, since the answer does not change while
    // the app runs.
    val hasCamera = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    // Visual analysis is offered only to signed-in profiles, and only while the server has it.
    val accountProfile = !container.profile.isAnonymous
    // visionAvailable is a nullable Boolean, so comparing it with true treats an unknown value
    // (null) as unavailable.
    val analysisOffered = accountProfile && ui.visionAvailable == true

    // One transcriber and one synthesizer for as long as the screen is composed.
    val transcriber = remember { SpeechTranscriber(context) }
    val synthesizer = remember { SpeechSynthesizer(context) }
    val transcription by transcriber.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Atomic because camera callbacks and the main-thread Handler read it outside composition. It
    // starts from the lifecycle's current state, so a screen composed while already started counts
    // as visible.
    val visible = remember { AtomicBoolean(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    // Posts the delayed hands-free resumes. ON_STOP clears every pending post through
    // removeCallbacksAndMessages(null).
    val resumeHandler = remember { Handler(Looper.getMainLooper()) }

    // An empty string means there is no microphone notice to show; the bottom bar checks
    // isNotEmpty.
    val micNotice = remember { mutableStateOf("") }
    // Passed to ChatEventCollector. While it is true, typing stops the synthesizer (see the
    // composer below).
    val readingCameraNote = remember { mutableStateOf(false) }
    // null means there is no camera notice. turnCameraOn clears it at the start of every attempt.
    val presenceNotice = remember { mutableStateOf<String?>(null) }
    // Kept across recreation, so a camera asked for before visiting Ajustes starts on return.
    val cameraWanted = rememberSaveable { mutableStateOf<String?>(null) }
    // A MutableState rather than a delegated var, so TurnCameraOnAction can open the consent sheet
    // by writing to it.
    val showCameraConsent = remember { mutableStateOf(false) }
    var showMicConsent by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Dictado: nunca se superpone la voz al micrófono.
    val startDictation: () -> Unit = {
        micNotice.value = ""
        synthesizer.stop()
        transcriber.start()
    }
    // The callback runs only after the system dialog answers, not on resume. Denying when the
    // system will not ask again gives PERMANENTLY_DENIED and shows the blocked message with its
    // settings button.
    val mic = rememberRuntimePermission(Manifest.permission.RECORD_AUDIO) { status ->
        if (status == PermissionStatus.GRANTED) {
            startDictation()
        } else {
            micNotice.value = if (status == PermissionStatus.PERMANENTLY_DENIED) {
                "El micrófono está bloqueado. Puedes escribir tu mensaje o activarlo en Ajustes."
            } else {
                "Puedes escribir tu mensaje."
            }
        }
    }
    // Checked in order. A tap while listening always stops dictation. Next, missing consent opens
    // the sheet, a blocked permission goes to settings, and a missing permission is requested. For
    // example, with consent granted and the permission never asked, the system dialog appears, and
    // its callback above starts dictation.
    val onMic: () -> Unit = {
        when {
            transcription.isMicrophoneBusy -> transcriber.stop()
            // Consent comes before the system permission.
            prefsState.value.microphoneConsent != ConsentState.GRANTED -> showMicConsent = true
            // Builds the action and invokes it at once, instead of handing it to a button as the
            // notices below do.
            mic.status == PermissionStatus.PERMANENTLY_DENIED -> OpenAppSettingsAction(mic)()
            !mic.isGranted -> mic.request()
            else -> startDictation()
        }
    }
    // Manos libres: tras leer una respuesta, el micrófono vuelve a abrirse pasado el eco.
    val scheduleResume: () -> Unit = {
        resumeHandler.postDelayed(
            {
                // Read when the runnable fires, not when it is posted, so a consent or hands-free
                // change made during the delay still counts.
                val p = prefsState.value
                // Dictation starts only if the policy allows it with hands-free, mic consent,
                // permission, visibility, the absence of a pending reply and an idle microphone.
                // All of these are read live from their holders.
                if (AudioTurnPolicy.shouldResumeListening(
                        p.handsFree,
                        p.microphoneConsent == ConsentState.GRANTED,
                        mic.isGranted,
                        visible.get(),
                        uiState.value.sending,
                        transcriber.state.value.isMicrophoneBusy,
                    )
                ) {
                    startDictation()
                }
            },
            AudioTurnPolicy.ECHO_GUARD_MS,
        )
    }

    // Only an answer to the system dialog reaches this callback. A grant shows no notice here; the
    // LaunchedEffect below reacts to the new status and starts the camera.
    val cameraPermission = rememberRuntimePermission(Manifest.permission.CAMERA) { status ->
        if (status != PermissionStatus.GRANTED) {
            // A blocked permission keeps the wish, so the camera starts once Ajustes grants it.
            if (status == PermissionStatus.DENIED) cameraWanted.value = null
            // Blocked and plain denial get different texts, and only the blocked case later gets
            // the "Abrir ajustes" button.
            presenceNotice.value = if (status == PermissionStatus.PERMANENTLY_DENIED) {
                "El permiso de cámara está bloqueado. Puedes activarlo en Ajustes."
            } else {
                "Sin permiso de cámara, NeuroIA funciona igual."
            }
        }
    }
    // Built on every composition from State holders and mutable states rather than snapshots, the
    // same parameters turnCameraOn takes, so a tap works on current values.
    val turnCameraOn = TurnCameraOnAction(
        vm, analysisOffered, uiState, prefsState, hasCamera, cameraPermission,
        presenceNotice, cameraWanted, showCameraConsent, accountProfile,
    )
    // After the consent or the permission arrives, the camera the user asked for starts.
    LaunchedEffect(prefs.presenceConsent, cameraPermission.status) {
        // Requiring CameraMode.OFF keeps a camera that is already running from being set again
        // when only the status key changes.
        if (uiState.value.camera == CameraMode.OFF &&
            PresenceAccess.startAfterReturning(cameraWanted.value != null, hasCamera, prefs.presenceConsent, cameraPermission.status)
        ) {
            // Example: the user asks for the camera, consents, then grants the permission in the
            // dialog. The status change restarts this effect, startAfterReturning sees the saved
            // wish, and the camera starts.
            turnCameraOn()
        }
    }
    // When this condition turns false, rememberChatCamera leaves composition and everything it
    // remembered is dropped. It composes again from scratch when the camera may run again.
    val cameraHost = if (PresenceAccess.cameraMayRun(ui.presenceOn, hasCamera, prefs.presenceConsent, cameraPermission.status)) {
        // The frame sampler is passed only in ANALYSIS mode. In PRESENCE_ONLY the host gets null
        // and only presence samples flow.
        rememberChatCamera(
            visionFactory = container::visionProvider,
            sampler = if (ui.camera == CameraMode.ANALYSIS) vm.frameSampler else null,
            onSample = { sample ->
                vm.onPresenceSample(
                    sample,
                    visible.get() && !transcriber.state.value.isMicrophoneBusy &&
                        synthesizer.state.value !is SynthesisState.Speaking,
                )
            },
            onFrame = { jpeg, newScene -> vm.onCameraFrame(jpeg, newScene) },
            onSameScene = vm::onSceneUnchanged,
            onError = {
                turnCameraOff(vm, cameraWanted)
                presenceNotice.value = "No se pudo abrir la cámara. NeuroIA funciona igual sin ella."
            },
        )
    } else {
        // No host when the camera may not run, so PresencePanel gets null and shows no preview.
        null
    }

    // Keyed on the owner, so a new lifecycle owner removes the old observer and registers a new
    // one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    visible.set(true)
                    // Runs on every start, including the first start before the conversation has
                    // loaded.
                    vm.onScreenStarted()
                    // The open conversation may have been deleted elsewhere, e.g. in the history
                    // (only once it has been opened: the first start comes while it still loads).
                    if (vm.state.value.loaded) vm.revalidate()
                }
                Lifecycle.Event.ON_STOP -> {
                    visible.set(false)
                    // Drops every pending hands-free resume, so the mic cannot reopen while the
                    // screen is hidden.
                    resumeHandler.removeCallbacksAndMessages(null)
                    transcriber.cancel()
                    synthesizer.stop()
                    // The view model is told last, after dictation and speech are already stopped.
                    vm.onScreenStopped()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The last expression of a DisposableEffect must be its DisposableEffectResult, so this
        // object's dispose runs when the owner changes or the screen leaves composition.
        ChatLifecycleDisposer(visible, lifecycleOwner, observer, resumeHandler, transcriber, synthesizer)
    }
    // Collected once per view model; leaving composition cancels the collection.
    LaunchedEffect(vm) {
        vm.events.collect(
            ChatEventCollector(
                synthesizer, nav, visible, vm, uiState, transcriber, micNotice, readingCameraNote, scheduleResume,
            ),
        )
    }
    // Re-applied whenever the voice or the rate preference changes, including at the first
    // emission.
    LaunchedEffect(prefs.ttsVoice, prefs.ttsRate) { synthesizer.setPreferences(prefs.ttsVoice, prefs.ttsRate) }
    // Each dictation result goes into the input once; with auto-send it is sent right away.
    LaunchedEffect(transcription) {
        // When a result or an error arrives, consume() is called before the result is acted on.
        when (val t = transcription) {
            is TranscriptionState.Result -> {
                transcriber.consume()
                vm.onTranscript(t.text)
                // prefsState.value is read here, so auto-send follows the setting at the moment
                // the result arrives, not at composition.
                if (prefsState.value.autoSendDictation) vm.send()
            }
            is TranscriptionState.Error -> {
                transcriber.consume()
                // The transcriber's error text replaces any earlier mic notice.
                micNotice.value = t.error.message
            }
            else -> Unit
        }
    }

    val listState = rememberLazyListState()
    // Used both for scroll following and to decide which bubble may offer retry and repair.
    val lastMessage = ui.messages.lastOrNull()
    // Every row of the list below: the top gap, messages, presence notes, then the optional rows.
    val rows = 1 + ui.messages.size + ui.presenceNotes.size + (if (ui.sending) 1 else 0) +
        (if (ui.supportResources.isNotEmpty()) 1 else 0) + (if (ui.suggestHuman) 1 else 0)
    // rows must count exactly the items the LazyColumn adds. For example, 4 messages, 1 presence
    // note, a pending reply and no extra rows give 1+4+1+1 = 7. newestUserId is "" when no user
    // message exists yet.
    val scrollFollow = rememberChatScrollFollow(
        list = listState,
        rows = rows,
        newestUserId = ui.messages.lastOrNull { it.role == ChatRole.USER }?.messageId ?: "",
        lastIsUser = lastMessage?.role == ChatRole.USER,
        busy = ui.sending,
    )
    // Remembered per view model, so the composer gets the same callback object across
    // recompositions.
    val onInput = remember(vm) { OnInputAction(vm) }

    // Not scrollable, because the LazyColumn inside does its own scrolling and takes the remaining
    // height through weight.
    PsicoScreen(
        title = "NeuroIA",
        scrollable = false,
        topBar = {
            PsicoTopBar(
                onBack = navigatorBackAction(nav),
                title = "NeuroIA",
                trailing = {
                    HistoryButton(onClick = { nav.go(ConversationHistory) })
                    Spacer(Modifier.width(8.dp))
                    SpeakerToggle(
                        enabled = ui.spokenResponses,
                        onToggle = {
                            if (ui.spokenResponses) synthesizer.stop()
                            vm.setSpoken(!ui.spokenResponses)
                        },
                    )
                    if (!ui.presenceOn) {
                        // The camera button shows only while presence is off; PresencePanel's own
                        // button turns it off.
                        Spacer(Modifier.width(8.dp))
                        RoundAssetButton(R.drawable.ui_avatar_camera, "Activar cámara", onClick = turnCameraOn, size = 38.dp)
                    }
                    if (ui.messages.isNotEmpty() && !ui.sending) {
                        Spacer(Modifier.width(8.dp))
                        // Hidden while a reply is pending, so the conversation cannot be deleted
                        // mid-send.
                        RoundAssetButton(R.drawable.ui_btn_trash, "Borrar conversación", onClick = { confirmDelete = true }, size = 38.dp)
                    }
                },
            )
        },
        bottomBar = {
            if (!scrollFollow.following) {
                // Looks for the earliest user message that failed. It returns -1 when there is
                // none, and then the button jumps to the last message instead.
                val failed = ui.messages.indexOfFirst { it.role == ChatRole.USER && it.status == MessageStatus.FAILED }
                if (failed >= 0) {
                    TextButton(
                        onClick = { scope.launch { ScrollToIndexAction(scrollFollow, listState, 0, failed)() } },
                        content = viewPendingMessageText,
                    )
                } else {
                    TextButton(
                        onClick = { scope.launch { ScrollToLastItemAction(scrollFollow, listState)() } },
                        content = backToLastMessageText,
                    )
                }
            }
            if (ui.loaded && ui.messages.isEmpty() && !ui.sending) {
                // Starter requests appear only for a loaded, empty conversation with nothing being
                // sent.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = { vm.prepareRequest("Hoy solo necesito que me escuches.") }, content = listenButtonText)
                    TextButton(onClick = { vm.prepareRequest("¿Me ayudas a pensar opciones para algo que me preocupa?") }, content = thinkOptionsButtonText)
                    TextButton(onClick = { vm.prepareRequest("Quiero practicar cómo decir algo que me cuesta.") }, content = practiceButtonText)
                }
            }
            ui.notice?.let {
                // Tapping the note dismisses it through the view model, and the click label names
                // that action for accessibility.
                RoundedNote(it, Modifier.fillMaxWidth().clickable(onClickLabel = "Cerrar aviso") { vm.dismissNotice() })
                Spacer(Modifier.height(8.dp))
            }
            ui.error?.let {
                ErrorNotice(it.userMessage)
                Spacer(Modifier.height(8.dp))
            }
            presenceNotice.value?.let {
                // Only a blocked camera permission gets the settings button; any other notice has
                // no action.
                ErrorNotice(
                    it,
                    onRetry = if (cameraPermission.status == PermissionStatus.PERMANENTLY_DENIED) OpenAppSettingsPromptAction(cameraPermission) else null,
                    retryLabel = "Abrir ajustes",
                )
                Spacer(Modifier.height(8.dp))
            }
            if (micNotice.value.isNotEmpty()) {
                // Same rule for the microphone: the button exists only when its permission is
                // PERMANENTLY_DENIED.
                ErrorNotice(
                    micNotice.value,
                    onRetry = if (mic.status == PermissionStatus.PERMANENTLY_DENIED) OpenAppSettingsAction(mic) else null,
                    retryLabel = "Abrir ajustes",
                )
                Spacer(Modifier.height(8.dp))
            }
            ChatComposer(
                value = ui.input,
                onValueChange = {
                    // Typing ends a camera note being read; camera notes never talk over the user.
                    if (readingCameraNote.value) synthesizer.stop()
                    onInput(it)
                },
                onSend = { vm.send() },
                enabled = ui.loaded,
                listening = transcription.isMicrophoneBusy,
                onMic = if (transcriber.isAvailable()) onMic else null,
                sendEnabled = !ui.sending,
            )
        },
    ) {
        // Joins the mode's history label with the storage line, for example "<label> · se guarda
        // en este teléfono". listOfNotNull drops a null label, and a private session wins over
        // keptInAccount.
        Text(
            listOfNotNull(
                ui.mode.historyLabel(),
                when {
                    ui.privateMode -> "sesión privada, no se guarda"
                    ui.keptInAccount -> "se guarda en tu cuenta"
                    else -> "se guarda en este teléfono"
                },
            ).joinToString(" · "),
            style = BririLiaTextStyles.bodySmall,
            color = BririLiaColors.lavender,
        )
        // Shown only when the view model reports demo mode.
        if (ui.demoMode) {
            Spacer(Modifier.height(8.dp))
            DemoModeBanner()
        }
        if (ui.presenceOn) {
            Spacer(Modifier.height(8.dp))
            // Gets the host, which may be null, and an off action that also clears the remembered
            // camera wish.
            PresencePanel(ui, vm, cameraHost, turnCameraOffAction(vm, cameraWanted))
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This is the leading row counted as the 1 in rows above.
            item(content = topSpacerItem)
            // Keying by messageId keeps each bubble's state attached to its message when rows are
            // inserted or removed.
            items(ui.messages, key = { it.messageId }) { message ->
                val failed = message.status == MessageStatus.FAILED
                // Repairs apply to the newest model reply only, as the view model checks again.
                val repairable = message == lastMessage && message.role == ChatRole.ASSISTANT &&
                    message.origin == MessageOrigin.MODEL && !ui.sending
                // Only the last message, if it failed, offers retry. Any failed message may be
                // discarded, and none of these actions is offered while a reply is pending.
                ChatBubble(
                    message = message,
                    onRetry = if (failed && message == lastMessage && !ui.sending) RetryFailedAction(vm) else null,
                    onDiscard = if (failed && !ui.sending) DiscardMessageAction(vm, message) else null,
                    onRepetition = if (repairable) RepairRepetitionAction(vm, message) else null,
                    onMisunderstanding = if (repairable) RepairMisunderstandingAction(vm, message) else null,
                )
            }
            // Presence notes always come after every message, in their own keyed block.
            items(ui.presenceNotes, key = { it.messageId }) { note -> ChatBubble(message = note, presenceNote = true) }
            // The thinking row exists only while sending, which matches its term in rows.
            if (ui.sending) item(content = thinkingIndicatorItem)
            if (ui.supportResources.isNotEmpty()) {
                // The card and the button below both lead to HumanConnection, and each adds one
                // row when present.
                item { SupportResourcesCard(ui.supportResources, onCta = { nav.go(HumanConnection) }) }
            }
            if (ui.suggestHuman) {
                item { SecondaryButton("Pedir apoyo humano", onClick = { nav.go(HumanConnection) }) }
            }
        }
    }

    if (confirmDelete) {
        // The warning depends on keptInAccount: account conversations are said to be deleted on
        // every phone.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = deleteConversationTitle,
            text = {
                Text(
                    if (ui.keptInAccount) {
                        "Se eliminará de tu cuenta y de todos tus teléfonos. No se puede deshacer."
                    } else {
                        "Se eliminará de este teléfono. No se puede deshacer."
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; vm.deleteConversation() }, content = deleteConversationConfirmText)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = deleteConversationCancelText) },
            containerColor = BririLiaColors.cardSolid,
        )
    }

    // The sheet shows while the flag is set. turnCameraOn sets it when consent is missing, and
    // every button of the sheet clears it.
    if (showCameraConsent.value) {
        // After a yes, the permission is asked; the effect above starts the camera once both hold.
        val askPermission = {
            if (cameraPermission.status == PermissionStatus.PERMANENTLY_DENIED) {
                presenceNotice.value = "El permiso de cámara está bloqueado. Puedes activarlo en Ajustes."
            } else if (!cameraPermission.isGranted) {
                cameraPermission.request()
            }
        }
        // With analysis offered, the sheet lists the analysis points and offers "Solo presencia"
        // as a second choice. Otherwise the presence points mention analysis being unavailable
        // only to a signed-in user whose server lacks it.
        ConsentSheet(
            title = "Acompañamiento con cámara",
            points = if (analysisOffered) CameraCopy.ANALYSIS_POINTS else CameraCopy.presencePoints(accountProfile && ui.visionAvailable != true),
            acceptLabel = if (analysisOffered) "Activar cámara y análisis" else "Activar cámara",
            onAccept = {
                showCameraConsent.value = false
                scope.launch { grantPresenceAndVisualConsent(container, analysisOffered) }
                askPermission()
            },
            onDecline = {
                showCameraConsent.value = false
                cameraWanted.value = null
                scope.launch { declinePresenceConsent(container) }
            },
            secondaryLabel = if (analysisOffered) "Solo presencia" else null,
            onSecondary = {
                showCameraConsent.value = false
                scope.launch { grantPresenceDeclineVisualConsent(container) }
                askPermission()
            },
        )
    }

    // The second point depends on transcriber.plannedMode(): on-device recognition gets the local
    // text, and any other mode is said to possibly use the internet.
    if (showMicConsent) {
        ConsentSheet(
            title = "Dictar por voz",
            points = listOf(
                "El micrófono se activa solo cuando tocas el botón y se apaga al terminar de dictar.",
                if (transcriber.plannedMode() == RecognitionMode.ON_DEVICE) {
                    "El reconocimiento de voz ocurre en tu teléfono."
                } else {
                    "El reconocimiento lo hace el servicio de voz de tu teléfono, que puede usar internet."
                },
                "Solo se usa el texto que dictas: no se graba ni se guarda audio.",
            ),
            acceptLabel = "Usar el micrófono",
            onAccept = {
                showMicConsent = false
                scope.launch { grantMicrophoneConsent(container) }
                when {
                    // Same order as onMic after consent: dictate if permitted, open settings if
                    // blocked, otherwise ask. Dictation can start before the consent write has
                    // finished.
                    mic.isGranted -> startDictation()
                    mic.status == PermissionStatus.PERMANENTLY_DENIED -> OpenAppSettingsAction(mic)()
                    else -> mic.request()
                }
            },
            onDecline = {
                showMicConsent = false
                scope.launch { declineMicrophoneConsent(container) }
                micNotice.value = "Puedes escribir tu mensaje."
            },
        )
    }
}

/** Indicador de presencia, estado del análisis, vista previa y apagado de la cámara. */
@Composable
private fun PresencePanel(
    ui: ChatUiState,
    vm: NeuroIaChatViewModel,
    cameraHost: CameraPreviewHost?,
    onTurnOff: () -> Unit,
) {
    // Shown only while presence is on. It draws the presence status, the preview toggle, the off
    // button, the analysis line, the companion switch and, if there is a host, the preview.
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only PRESENT gets the success color; searching, away and off share the plum dot.
            StatusPill(
                when (ui.presence) {
                    PresenceIndicator.OFF -> "Cámara apagada"
                    PresenceIndicator.SEARCHING -> "Cámara: buscando presencia"
                    PresenceIndicator.PRESENT -> "Cámara: hay alguien"
                    PresenceIndicator.AWAY -> "Cámara: no hay nadie"
                },
                dotColor = if (ui.presence == PresenceIndicator.PRESENT) BririLiaColors.success else BririLiaColors.plum,
            )
            Spacer(Modifier.weight(1f))
            // Hiding the preview is a view-model flag. The camera itself keeps running.
            TextButton(onClick = { vm.setPreviewVisible(!ui.previewVisible) }) {
                Text(if (ui.previewVisible) "Ocultar imagen" else "Ver imagen", color = BririLiaColors.pale, style = BririLiaTextStyles.bodySmall)
            }
            TextButton(onClick = onTurnOff, content = turnCameraOffText)
        }
        // ui.visual changes with every analysis outcome, so the line is read again then.
        val line = remember(ui.visual, ui.camera) { vm.visualLine() }
        // An empty line hides the text, so nothing is drawn when there is no visual status to
        // report.
        if (line.isNotEmpty()) {
            Text(line, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Hablar cuando me veas",
                style = BririLiaTextStyles.bodySmall,
                color = BririLiaColors.pale,
                modifier = Modifier.weight(1f),
            )
            // The switch writes straight through vm.setCameraCompanion, and ui.cameraCompanion is
            // what it shows.
            Switch(checked = ui.cameraCompanion, onCheckedChange = vm::setCameraCompanion)
        }
        // Both conditions are needed: a visible preview with no host (camera not allowed to run)
        // draws nothing.
        if (ui.previewVisible && cameraHost != null) {
            CameraPreview(cameraHost, Modifier.fillMaxWidth().height(180.dp).clip(BririLiaShapes.card))
        }
    }
}

/**
 * Enciende la cámara en el orden de [PresenceAccess]: sin cámara avisa, sin consentimiento lo
 * explica, sin permiso lo pide y, con todo concedido, la pone con análisis si se ofrece y está
 * autorizado, o solo con presencia.
 */
internal fun turnCameraOn(
    vm: NeuroIaChatViewModel,
    analysisOffered: Boolean,
    state: State<ChatUiState>,
    prefs: State<AppPreferences>,
    hasCamera: Boolean,
    cameraPermission: RuntimePermission,
    presenceNotice: MutableState<String?>,
    cameraWantedName: MutableState<String?>,
    showCameraConsent: MutableState<Boolean>,
    accountProfile: Boolean,
) {
    // Clears the previous notice, so each attempt shows only its own outcome.
    presenceNotice.value = null
    // Analysis needs both conditions. For example, a signed-in profile with vision available but
    // visual consent not granted gets PRESENCE_ONLY.
    val analysis = analysisOffered && prefs.value.visualAnalysisConsent == ConsentState.GRANTED
    val wanted = if (analysis) CameraMode.ANALYSIS else CameraMode.PRESENCE_ONLY
    // The wish is recorded before the check, so the steps that wait (consent sheet, permission
    // dialog, settings) keep it for startAfterReturning.
    cameraWantedName.value = wanted.name
    when (PresenceAccess.next(hasCamera, prefs.value.presenceConsent, cameraPermission.status)) {
        // Without a camera the wish is dropped, so no later effect tries to start it.
        PresenceStep.NO_CAMERA -> {
            cameraWantedName.value = null
            presenceNotice.value = "Este teléfono no tiene cámara. NeuroIA funciona igual sin ella."
        }
        PresenceStep.EXPLAIN -> showCameraConsent.value = true
        PresenceStep.ASK_PERMISSION -> cameraPermission.request()
        // A blocked permission shows only the notice; the settings button under it is added by the
        // bottom bar.
        PresenceStep.OPEN_SETTINGS ->
            presenceNotice.value = "El permiso de cámara está bloqueado. Puedes activarlo en Ajustes."
        // The failure explains missing analysis. It is null when analysis is on or the profile is
        // anonymous, DISABLED when the server has no vision (including unknown), and CONSENT
        // otherwise.
        PresenceStep.START -> vm.setCamera(
            wanted,
            // A signed-in user without analysis is told why; an anonymous profile never has it.
            when {
                analysis || !accountProfile -> null
                state.value.visionAvailable != true -> VisualFailure.DISABLED
                else -> VisualFailure.CONSENT
            },
        )
    }
}

/** Apaga la cámara y olvida que se pidió. */
internal fun turnCameraOff(vm: NeuroIaChatViewModel, cameraWantedName: MutableState<String?>) {
    // The wish is cleared before the mode change, so the consent and permission effect cannot
    // restart the camera from a stale wish.
    cameraWantedName.value = null
    vm.setCamera(CameraMode.OFF)
}
