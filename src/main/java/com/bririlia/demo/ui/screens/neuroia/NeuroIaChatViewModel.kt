/*
 * Runs a chat screen. It keeps everything the screen shows in one StateFlow and sends one-shot
 * events, speech and the safety sheet, through a buffered channel. When created, it reads
 * preferences once and, unless private mode is on, opens a stored conversation, then marks the
 * state loaded. Each user turn goes through a local risk check and then through the repository,
 * and the turn is saved unless private mode is on. The mutable fields `conversation`, `summary`
 * and `mode` are shared by sending, sync and the camera code. Code that suspends compares
 * conversation ids afterwards, so a result for a conversation no longer open is dropped. Camera
 * mode, presence samples and the visual session decide spoken presence notes and which visual
 * context goes with a turn.
 */
package com.bririlia.demo.ui.screens.neuroia

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageOrigin
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.core.model.SafetyAction
import com.bririlia.demo.core.model.SafetyAssessment
import com.bririlia.demo.core.model.SafetyLevel
import com.bririlia.demo.core.model.SupportResource
import com.bririlia.demo.data.local.db.ConversationEntity
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.data.network.ApiResult
import com.bririlia.demo.data.repository.ConversationRef
import com.bririlia.demo.data.repository.ConversationRepository
import com.bririlia.demo.data.repository.DeleteOutcome
import com.bririlia.demo.data.repository.JournalRepository
import com.bririlia.demo.data.repository.NeuroIaRepository
import com.bririlia.demo.data.repository.RefreshResult
import com.bririlia.demo.data.repository.SettingsRepository
import com.bririlia.demo.data.repository.VisionRepository
import com.bririlia.demo.domain.demo.DemoResponder
import com.bririlia.demo.domain.safety.LocalRiskClassifier
import com.bririlia.demo.domain.safety.SafetyResources
import com.bririlia.demo.feature.camera.CameraCompanion
import com.bririlia.demo.feature.camera.CameraMode
import com.bririlia.demo.feature.camera.PresenceResult
import com.bririlia.demo.feature.camera.PresenceTracker
import com.bririlia.demo.feature.camera.VisualContextSession
import com.bririlia.demo.feature.camera.VisualCopy
import com.bririlia.demo.feature.camera.VisualFailure
import com.bririlia.demo.feature.camera.VisualFrameSampler
import com.bririlia.demo.feature.camera.VisualTurnContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/**
 * A negative journalEntryId means there is no journal context. In `open`, requestedConversationId
 * is checked before startFresh. presenceClock turns `System.nanoTime` into milliseconds, so its
 * values only make sense as differences. A null vision repository keeps `visionAvailable` false.
 */
class NeuroIaChatViewModel(
    internal var mode: NeuroIaMode,
    private val journalEntryId: Long,
    private val neuroIa: NeuroIaRepository,
    internal val conversations: ConversationRepository,
    private val journal: JournalRepository,
    private val settings: SettingsRepository,
    private val requestedConversationId: String? = null,
    private val startFresh: Boolean = false,
    private val presenceClock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val vision: VisionRepository? = null,
) : ViewModel() {

    // `loaded` starts false and only the first init coroutine sets it, so `send` and
    // `prepareRequest` do nothing until the conversation and any journal draft are in place.
    internal val _state = MutableStateFlow(
        ChatUiState(mode = mode, journalContext = journalEntryId >= 0L),
    )
    val state: StateFlow<ChatUiState> = _state.asStateFlow()
    // With a buffered channel, events sent while nothing collects are held up to the buffer size.
    // `receiveAsFlow` gives each event to one collector, once.
    private val _events = Channel<ChatEvent>(Channel.BUFFERED)
    val events: Flow<ChatEvent> = _events.receiveAsFlow()

    // Sent with every chat request and stored with each turn. It is replaced only when a reply
    // carries a non-blank summary.
    internal var summary: String = ""
    // Starts as an unsaved new conversation and is replaced through `show`. Its id is captured
    // before suspending calls and checked afterwards.
    internal var conversation: ConversationEntity = conversations.newConversation(mode)
    // Goes up once per demo reply, so DemoResponder gets 0, 1, 2… within this ViewModel.
    private var demoTurn = 0

    // Set when a frame arrives while analysis is running. Every camera mode change clears it.
    internal var frameDroppedWhileBusy: Boolean = false

    // Exists only while the camera is not OFF. A new tracker is made each time the camera leaves
    // OFF, so earlier presence state does not carry over.
    private var tracker: PresenceTracker? = null

    // Ids are added before the greeting request, so a conversation gets at most one greeting
    // attempt even if that request fails.
    private val greeted = mutableSetOf<String>()
    private var greetingInFlight = false

    internal val visual = VisualContextSession(presenceClock)

    val frameSampler: VisualFrameSampler = VisualFrameSampler()

    // Reset whenever the companion is switched on or off, so it never continues from an earlier
    // session.
    private val fsm = CameraCompanion(presenceClock)

    // A counter raised on every visual update. `visualContextFor` waits for it to move past the
    // value it captured.
    internal val visualChanges = MutableStateFlow(0)

    init {
        viewModelScope.launch {
            // Only the first preferences value is read here. Private mode must be known before
            // choosing whether to open a stored conversation.
            val prefs = settings.preferences.first()
            _state.update {
                it.copy(
                    privateMode = prefs.privateMode,
                    demoMode = prefs.demoMode,
                    spokenResponses = prefs.spokenResponses,
                )
            }
            // In private mode nothing stored is read, and the screen starts on an empty new
            // conversation.
            if (prefs.privateMode) show(conversations.newConversation(mode), emptyList())
            else open()

            if (journalEntryId >= 0L) {
                journal.get(journalEntryId)?.let { entry ->
                    _state.update {
                        // The entry is quoted into the draft and cut to 1900 characters, below the
                        // 2000 that `onInput` allows.
                        it.copy(input = "Quiero reflexionar sobre esto que escribí en mi diario: «${entry.body}»".take(1900))
                    }
                }
            }
            _state.update { it.copy(loaded = true) }
            // Runs after `loaded`, so the user may already be sending. `syncWithAccount` checks
            // for that before it replaces anything.
            if (persistent) syncWithAccount()
        }

        viewModelScope.launch {
            // Keeps collecting for the ViewModel's lifetime, so later preference changes reach the
            // state through PreferencesCollector.
            settings.preferences.collect(PreferencesCollector(this@NeuroIaChatViewModel))
        }
        refreshVisionAvailability()
    }

    // With no repository the flag is cleared at once. Otherwise it is set later from the
    // repository's answer, in a coroutine.
    fun refreshVisionAvailability() {
        val repo = vision
        if (repo == null) {
            _state.update { it.copy(visionAvailable = false) }
            return
        }
        viewModelScope.launch {
            val available = repo.isAvailable()
            _state.update { it.copy(visionAvailable = available) }
        }
    }

    private suspend fun open() {
        // The first matching case wins. A requested id with no local match gives a new
        // conversation that takes that id, so later saves use the requested id.
        val target = when {
            requestedConversationId != null ->
                conversations.conversation(requestedConversationId)
                    ?: conversations.newConversation(mode).copy(id = requestedConversationId)
            startFresh -> conversations.newConversation(mode)
            else -> {
                // When the account holds conversations but none of this mode is local, the list is
                // refreshed first for at most 5 s. On timeout, `latestOrNew` works from local data
                // only.
                if (conversations.keepsInAccount && !conversations.hasConversation(mode)) {
                    withTimeoutOrNull(FIRST_LIST_TIMEOUT_MS) { conversations.refreshList() }
                }
                conversations.latestOrNew(mode)
            }
        }
        // Interrupted turns are recovered before the messages are read, so the screen shows the
        // recovered statuses.
        conversations.recoverInterrupted(target.id)
        show(target, conversations.messages(target.id))
    }

    // The only place where the open conversation changes. Moving to another id turns the companion
    // off and clears presence notes. Showing the same id again keeps them. The mode always follows
    // the entity's stored mode.
    private fun show(entity: ConversationEntity, messages: List<ChatMessage>) {
        val changed = entity.id != conversation.id
        if (changed && _state.value.cameraCompanion) {
            setCameraCompanion(false)
        }
        conversation = entity
        mode = NeuroIaMode.fromWire(entity.mode)
        summary = entity.summary
        _state.update {
            it.copy(
                mode = mode,
                conversationId = entity.id,
                messages = messages,
                keptInAccount = persistent && conversations.keepsInAccount &&
                    entity.remoteState != "LOCAL_ONLY",
                presenceNotes = if (changed) emptyList() else it.presenceNotes,
            )
        }
    }

    // true maps to PRESENCE_ONLY and false to OFF.
    fun setPresence(on: Boolean) = setCamera(if (on) CameraMode.PRESENCE_ONLY else CameraMode.OFF)

    fun setCamera(
        mode: CameraMode,
        presenceOnlyReason: VisualFailure? = null,
    ) {
        val current = _state.value
        // A repeated mode is ignored, except that PRESENCE_ONLY with a new failure reason still
        // restarts. For example, PRESENCE_ONLY after a failure, called again with null, runs again
        // and clears the reason.
        if (
            mode == current.camera &&
            (mode != CameraMode.PRESENCE_ONLY || current.visual.failure == presenceOnlyReason)
        ) {
            return
        }
        if (mode == CameraMode.OFF) {
            setCameraCompanion(false)
        }
        // Moving between PRESENCE_ONLY and ANALYSIS keeps the same tracker. Only leaving OFF makes
        // a new one.
        tracker = when {
            mode == CameraMode.OFF -> null
            current.camera == CameraMode.OFF -> PresenceTracker(presenceClock)
            else -> tracker
        }
        when (mode) {
            CameraMode.OFF -> visual.stop()
            CameraMode.PRESENCE_ONLY -> visual.startPresenceOnly(presenceOnlyReason)
            CameraMode.ANALYSIS -> {
                visual.startAnalysis()
                // The sampler is reset whenever analysis starts.
                frameSampler.reset()
            }
        }
        frameDroppedWhileBusy = false
        _state.update {
            it.copy(
                presenceOn = mode != CameraMode.OFF,
                camera = mode,
                previewVisible = mode != CameraMode.OFF && it.previewVisible,
                presence = if (mode == CameraMode.OFF) PresenceIndicator.OFF
                else if (current.camera == CameraMode.OFF) PresenceIndicator.SEARCHING else it.presence,
                visual = visual.snapshot,
            )
        }
        visualChanges.value = visualChanges.value + 1
    }

    fun setPreviewVisible(visible: Boolean) {
        _state.update { it.copy(previewVisible = visible && it.camera != CameraMode.OFF) }
    }

    // The companion can only be enabled while presence is on. The silence flag is set before the
    // equality check, so it follows the latest request even when the companion state does not
    // change. After disabling, presence greetings and welcome-back notes stay silent until the
    // companion is enabled again.
    fun setCameraCompanion(enabled: Boolean) {
        if (enabled && !_state.value.presenceOn) return
        cameraSpeechSilenced = !enabled
        if (enabled == _state.value.cameraCompanion) return
        fsm.reset()
        _state.update { it.copy(cameraCompanion = enabled) }
    }

    // A camera note may be spoken only while the user is not typing, nothing is being sent, and no
    // support resources or human suggestion is showing.
    fun maySpeakCameraNote(): Boolean = _state.value.let {
        it.presenceOn && !cameraSpeechSilenced && !it.sending && it.input.isBlank() &&
            it.supportResources.isEmpty() && !it.suggestHuman
    }

    private var cameraSpeechSilenced: Boolean = false

    // Leaving the screen disables the companion, which also silences presence speech, and pauses
    // the visual session.
    fun onScreenStopped() {
        setCameraCompanion(false)
        visual.pause()
        publishVisual()
    }

    fun onScreenStarted() = frameSampler.reset()

    // `beginUpload` returns null when this frame should not be uploaded. If analysis is busy, the
    // drop is recorded. A new scene still publishes the changed snapshot.
    fun onCameraFrame(jpeg: ByteArray, newScene: Boolean = false) {
        val ticket = visual.beginUpload(newScene)
        if (ticket == null) {
            if (visual.snapshot.analyzing) frameDroppedWhileBusy = true
            if (newScene) publishVisual()
            return
        }
        publishVisual()
        val repo = vision
        viewModelScope.launch {
            // With no vision repository the ticket ends as DISABLED; a frame skipped while this
            // one was being analysed is captured again once it ends.
            describeCameraFrame(repo, jpeg, this@NeuroIaChatViewModel, ticket)
        }
    }

    fun onSceneUnchanged() {
        visual.onSceneUnchanged()
        publishVisual()
    }

    // The snapshot and the `isCurrent` check use the same timestamp, so the line cannot mix two
    // times.
    fun visualLine(): String {
        val now = presenceClock()
        return VisualCopy.line(visual.snapshot, visual.isCurrent(now), now)
    }

    private fun publishVisual() {
        _state.update { it.copy(visual = visual.snapshot) }
        visualChanges.value = visualChanges.value + 1
    }

    // Before a turn it may wait for a fresher view. A request that wants a fresh frame triggers a
    // capture, unless analysis is already running, and waits up to 8 s. A pending scene change
    // waits up to 4 s. The wait ends at the first update after `gate` once analysis has finished
    // and no scene is pending. On timeout, whatever context exists is used.
    private suspend fun visualContextFor(text: String): VisualTurnContext? {
        val freshWindowMs = when {
            visual.wantsFreshFor(text) -> {
                if (!visual.snapshot.analyzing) frameSampler.requestCapture()
                FRESH_FRAME_WAIT_MS
            }
            visual.waitsForNewScene() -> NEW_SCENE_WAIT_MS
            else -> 0L
        }
        if (freshWindowMs > 0) {
            val gate = visualChanges.value
            withTimeoutOrNull(freshWindowMs) {
                visualChanges.first { changes ->
                    changes != gate && !visual.snapshot.analyzing && !visual.waitsForNewScene()
                }
            }
        }
        return visual.contextFor(text)
    }

    fun onPresenceSample(result: PresenceResult, canSpeakUp: Boolean) {
        // With the camera OFF there is no tracker, so samples are ignored.
        val presenceTracker = tracker ?: return
        val effect = presenceTracker.offer(result)

        val next = when (presenceTracker.state) {
            PresenceTracker.State.SEARCHING -> PresenceIndicator.SEARCHING
            PresenceTracker.State.PRESENT -> PresenceIndicator.PRESENT
            PresenceTracker.State.AWAY -> PresenceIndicator.AWAY
        }
        // The indicator is updated before the silence check, so it keeps moving even when speech
        // is silenced.
        if (next != _state.value.presence) _state.update { it.copy(presence = next) }

        val s = _state.value
        val idle = canSpeakUp && !s.sending && s.input.isBlank()

        // Silence blocks both companion notes and the greeting or welcome-back below.
        if (cameraSpeechSilenced) return

        // In companion mode only CameraCompanion decides what is said. Both paths return, so
        // tracker events are not used here.
        if (s.cameraCompanion) {
            // Only a Scene context supplies an observation. Any other kind passes null.
            val observation = (visual.contextFor("") as? VisualTurnContext.Scene)?.observation
            fsm.offer(
                result.personPresent && presenceTracker.state == PresenceTracker.State.PRESENT,
                result.multiplePeople,
                idle && s.loaded && !greetingInFlight &&
                    s.supportResources.isEmpty() && !s.suggestHuman,
                observation,
            )?.let { note ->
                presenceNote(note, MessageOrigin.PRESENCE)
                return
            }
            return
        }

        when (effect) {
            is PresenceTracker.Event.Arrived -> when {
                !idle -> Unit
                // A greeting needs the user idle, an empty conversation not greeted before, and no
                // greeting already running.
                s.messages.isEmpty() && conversation.id !in greeted && !greetingInFlight ->
                    greetWithNeuroIa(effect.multiplePeople)
                else -> Unit
            }
            is PresenceTracker.Event.Returned -> if (idle) {
                presenceNote(WELCOME_BACK, MessageOrigin.PRESENCE)
            }
            PresenceTracker.Event.BackQuietly, PresenceTracker.Event.Left, null -> Unit
        }
    }

    // The conversation is marked greeted before the call. When the reply arrives, the state is
    // checked again, because the user may have switched conversations, started typing or sent a
    // message meanwhile.
    private fun greetWithNeuroIa(multiplePeople: Boolean) {
        greetingInFlight = true
        val conversationId = conversation.id
        greeted += conversationId
        viewModelScope.launch {
            val result = neuroIa.greet(true, multiplePeople)
            // Cleared before the result check, so a failed greeting does not block later ones.
            greetingInFlight = false
            val current = _state.value
            if (result !is ApiResult.Success) return@launch
            val stillValid = current.presenceOn && !current.cameraCompanion && !cameraSpeechSilenced && conversation.id == conversationId && current.messages.isEmpty() &&
                !current.sending && current.input.isBlank()
            if (!stillValid) return@launch
            val reply = result.value
            // A reply not generated by the model is tagged SAFETY.
            val origin = if (reply.generatedByModel) MessageOrigin.MODEL else MessageOrigin.SAFETY
            presenceNote(reply.text, origin)
        }
    }

    // Notes are kept apart from `messages` and are never saved. Only the last 3 are kept, and each
    // one is spoken through the event channel.
    private fun presenceNote(text: String, origin: MessageOrigin) {
        val note = ChatMessage(role = ChatRole.ASSISTANT, content = text, origin = origin)
        _state.update { it.copy(presenceNotes = (it.presenceNotes + note).takeLast(MAX_PRESENCE_NOTES)) }
        viewModelScope.launch { _events.send(ChatEvent.Speak(text, true)) }
    }

    companion object {
        const val CRISIS_TEXT =
            "Gracias por contármelo. Lo que dices es muy importante y me preocupa tu " +
                "seguridad. Si estás en peligro ahora mismo, llama a los servicios de emergencia o pide a alguien de confianza " +
                "que esté contigo. No tienes que pasar por esto a solas: aquí tienes opciones para " +
                "pedir ayuda ahora. Sigo aquí contigo."

        const val FIRST_LIST_TIMEOUT_MS = 5_000L

        const val FRESH_FRAME_WAIT_MS = 8_000L

        private const val MAX_PRESENCE_NOTES = 3

        const val NEW_SCENE_WAIT_MS = 4_000L

        const val WELCOME_BACK = "Hola de nuevo. Aquí sigo cuando quieras continuar."
    }

    private val persistent get() = !_state.value.privateMode

    // False in private mode, when the repository does not keep conversations in an account, or
    // when this conversation is LOCAL_ONLY.
    private val inAccount get() = persistent && conversations.keepsInAccount &&
        conversation.remoteState != "LOCAL_ONLY"

    // The open id and the visible messages are captured before the repository calls. A refresh
    // result is applied only if the same conversation is still open, nothing is being sent and the
    // messages are unchanged.
    private suspend fun syncWithAccount() {
        if (!conversations.keepsInAccount) return
        val opened = conversation.id
        val visible = _state.value.messages
        conversations.syncPending()
        when (conversations.refresh(opened)) {
            // If the conversation was deleted elsewhere, the screen moves to a new conversation
            // with a notice, but only when nothing changed locally meanwhile.
            RefreshResult.GONE -> if (syncUnchanged(opened, visible)) {
                show(conversations.newConversation(mode), emptyList())
                _state.update {
                    it.copy(
                        notice = "Esta conversación se eliminó desde otro dispositivo. Puedes empezar una nueva.",
                    )
                }
            }
            RefreshResult.UPDATED -> {
                val updated = conversations.conversation(opened)
                val messages = conversations.messages(opened)
                if (updated != null && syncUnchanged(opened, visible)) show(updated, messages)
            }
            RefreshResult.UNAVAILABLE, RefreshResult.LOCAL_ONLY -> Unit
        }
    }

    private fun syncUnchanged(opened: String, visible: List<ChatMessage>) =
        conversation.id == opened && !_state.value.sending && _state.value.messages == visible

    // Does nothing in private mode or while sending. The screen is reset only when messages are
    // showing and the stored conversation is missing or has `deletedAt` set.
    fun revalidate() {
        if (!persistent || _state.value.sending) return
        viewModelScope.launch {
            val current = conversations.conversation(conversation.id)
            if (_state.value.messages.isNotEmpty() &&
                (current == null || current.deletedAt != null)) {
                show(conversations.newConversation(mode), emptyList())
                _state.update {
                    it.copy(error = null, notice = "Esa conversación se eliminó. Puedes empezar una nueva.")
                }
            }
        }
    }

    // Input is always capped at 2000 characters.
    fun onInput(text: String) = _state.update { it.copy(input = text.take(2000)) }

    // A prepared text never overwrites a non-blank draft. The user gets a notice instead.
    fun prepareRequest(text: String) {
        if (!_state.value.loaded) return
        _state.update {
            if (it.input.isNotBlank()) it.copy(
                notice = "Ya tienes un borrador. Puedes terminarlo o quitarlo antes de preparar otra petición.",
            )
            else it.copy(
                input = text.take(2000),
                notice = "Mensaje preparado: revísalo y envíalo cuando quieras.",
            )
        }
    }

    fun prepareRepair(
        messageId: String,
        repair: ConversationRepair,
    ) {
        // A repair applies only to the newest message. It must be that message's id, from the
        // assistant, generated by the model, and not while sending.
        val current = _state.value.messages.lastOrNull()
        if (current != null && current.messageId == messageId &&
            current.role == ChatRole.ASSISTANT && current.origin == MessageOrigin.MODEL &&
            !_state.value.sending) {
            prepareRequest(repair.prompt)
        }
    }

    fun onTranscript(text: String) =
        _state.update {
            it.copy(
                input = (if (it.input.isBlank()) text else "${it.input.trimEnd()} $text")
                    .take(2000),
            )
        }

    fun setSpoken(enabled: Boolean): Job = viewModelScope.launch { settings.setSpokenResponses(enabled) }

    fun dismissNotice() = _state.update { it.copy(notice = null) }

    fun send(textOverride: String? = null) {
        val text = (textOverride ?: _state.value.input).trim()
        // Checked before the blank, sending and loaded guards, so a declining text disables the
        // companion even when the send is then ignored.
        if (CameraCompanion.declines(text)) setCameraCompanion(false)
        if (text.isBlank() || _state.value.sending || !_state.value.loaded) return

        val userMessages = _state.value.messages.filter { it.role == ChatRole.USER }
        val history = userMessages.map { it.content } + text
        // The check covers all earlier user messages plus the new text, not only the new text.
        val local = LocalRiskClassifier.classifyConversation(history)
        val immediate = local == SafetyLevel.IMMEDIATE_DANGER

        // A pending unresolved message blocks sending unless the local level is at least HIGH_RISK
        // by enum order. Input has not been cleared yet, so the draft stays.
        if (_state.value.hasUnresolvedMessage && local.ordinal < SafetyLevel.HIGH_RISK.ordinal) {
            _state.update {
                it.copy(
                    notice = "Resuelve el mensaje pendiente: reinténtalo o quítalo antes de enviar otro. Tu borrador sigue aquí.",
                )
            }
            return
        }

        val userMessage = ChatMessage(role = ChatRole.USER, content = text, status = MessageStatus.SENDING)
        // Input is cleared and `sending` set synchronously, before launching, so a second call
        // right away stops at the `sending` guard.
        _state.update {
            it.copy(
                input = "", sending = true, error = null, supportResources = emptyList(),
                suggestHuman = false, notice = null,
            )
        }

        viewModelScope.launch {
            try {
                append(userMessage)

                // Immediate danger skips the network. The user message is marked UPLOAD_PENDING
                // when kept in the account, otherwise SENT. A local crisis reply is appended, and
                // the upload is started afterwards.
                if (immediate) {
                    setStatus(userMessage, if (inAccount) MessageStatus.UPLOAD_PENDING else MessageStatus.SENT)
                    routeToCrisis(SafetyResources.nicaragua, alreadyAnswered = false, replyTo = userMessage.messageId)
                    if (inAccount) uploadPending()
                    return@launch
                }
                request(userMessage)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        messages =
                            it.messages.map { m ->
                                if (m.messageId == userMessage.messageId) m.copy(status = MessageStatus.FAILED)
                                else m
                            },
                        error = ApiError.from(e),
                        )
                }
            } finally {
                // Runs on every path, including cancellation, so the screen never stays in the
                // sending state.
                _state.update { it.copy(sending = false) }
            }
        }
    }

    // Only a last user message that is not SENDING or UPLOAD_PENDING is resent. A FAILED message
    // is sent again with its own id.
    fun retry() {
        if (_state.value.sending) return
        val last = _state.value.messages.lastOrNull() ?: return
        if (last.role != ChatRole.USER) return
        if (last.status == MessageStatus.SENDING || last.status == MessageStatus.UPLOAD_PENDING) return
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            try {
                setStatus(last, MessageStatus.SENDING)
                request(last)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // As in send: the message is marked failed on screen and the error shown.
                _state.update {
                    it.copy(
                        messages = it.messages.map { m -> if (m.messageId == last.messageId) m.copy(status = MessageStatus.FAILED) else m },
                        error = ApiError.from(e),
                    )
                }
            } finally {
                _state.update { it.copy(sending = false) }
            }
        }
    }

    // Only FAILED messages can be discarded, and not while sending. The stored copy is removed
    // only outside private mode.
    fun discard(messageId: String) {
        val failed = _state.value.messages.firstOrNull { it.messageId == messageId } ?: return
        if (failed.status != MessageStatus.FAILED || _state.value.sending) return
        _state.update { current ->
            current.copy(messages = current.messages.filterNot { it.messageId == messageId }, error = null)
        }
        if (persistent) viewModelScope.launch { conversations.discard(messageId) }
    }

    fun newConversation() {
        if (_state.value.sending) return
        show(conversations.newConversation(mode), emptyList())
        _state.update { it.copy(error = null, supportResources = emptyList(), suggestHuman = false, notice = null) }
    }

    // In private mode, or with nothing on screen, no repository delete is made and the outcome
    // counts as DELETED. The notice text depends on the outcome.
    fun deleteConversation() {
        if (_state.value.sending) return
        setCameraCompanion(false)
        viewModelScope.launch {
            val hadPersistedMessages = _state.value.messages.isNotEmpty()
            val outcome = if (!persistent || !hadPersistedMessages) {
                DeleteOutcome.DELETED
            } else {
                conversations.delete(conversation.id)
            }
            show(conversations.newConversation(mode), emptyList())
            _state.update {
                it.copy(
                    error = null,
                    supportResources = emptyList(),
                    suggestHuman = false,
                    notice = when (outcome) {
                        DeleteOutcome.DELETED -> "Conversación eliminada."
                        DeleteOutcome.DELETED_HERE_PENDING_ACCOUNT ->
                            "Se eliminó de este teléfono. Se eliminará de tu cuenta cuando vuelva la conexión."
                    },
                )
            }
        }
    }

    // The message is marked in flight before anything else, and the finally block clears it on
    // every path. `opened` lets a reply for a conversation no longer open be dropped.
    private suspend fun request(userMessage: ChatMessage) {
        val opened = conversation.id
        conversations.markInFlight(userMessage.messageId)
        // Once the turn has an answer, a cancellation no longer marks the user message as failed.
        var answered = false
        try {
        _state.update { it.copy(sending = true) }

        // Pending messages are uploaded before the chat call when the conversation is kept in the
        // account.
        if (inAccount) conversations.uploadPending(conversation.id)
        // This may wait up to 8 s for visual context before the network call.
        val context = visualContextFor(userMessage.content)
        // The history already includes `userMessage`, because `send` appended it or `retry` found
        // it as the last message.
        val history = _state.value.messages
        val ref = if (inAccount) ConversationRef(conversation.id, userMessage.messageId) else null
        val result = neuroIa.chat(mode, history, summary, ref, context, _state.value.privateMode)
        // A reply for a conversation that is no longer open is neither shown nor saved.
        if (conversation.id != opened) {
            _state.update { it.copy(sending = false) }
            return
        }
        when (result) {
            is ApiResult.Success -> {
                val reply = result.value
                summary = reply.summary.ifBlank { summary }
                val assistant =
                    ChatMessage(
                        role = ChatRole.ASSISTANT,
                        content = reply.text,
                        origin = if (reply.generatedByModel) MessageOrigin.MODEL else MessageOrigin.SAFETY,
                        safety = reply.safety,
                        replyTo = userMessage.messageId,
                        sources = reply.sources,
                    ).let { message ->
                        reply.receipt?.replyId?.let { message.copy(messageId = it) } ?: message
                    }
                if (persistent) {
                    conversations.completeTurn(
                        conversation.id,
                        mode,
                        userMessage.messageId,
                        assistant,
                        summary,
                        reply.receipt,
                    )
                }
                answered = true
                if (reply.receipt != null) {
                    // A receipt means the account accepted the turn, so the conversation counts as
                    // synced from now on.
                    conversation = conversation.copy(remoteState = "ACCOUNT_SYNCED")
                }
                _state.update {
                    val touched = it.messages.map { m ->
                        if (m.messageId != userMessage.messageId) return@map m
                        // The user message becomes SENT and takes the receipt's creation time when
                        // there is one.
                        reply.receipt?.messageCreatedAt?.let { instant ->
                            m.copy(status = MessageStatus.SENT, createdAt = instant)
                        } ?: m.copy(status = MessageStatus.SENT)
                    }
                    // The assistant message is added only when no message with its id is already
                    // present, so it is never shown twice.
                    val messages = if (touched.any { it.messageId == assistant.messageId }) {
                        touched
                    } else {
                        touched + assistant.copy(
                            createdAt = reply.receipt?.replyCreatedAt ?: assistant.createdAt)
                    }
                    it.copy(messages = messages, keptInAccount = inAccount)
                }
                // Safety handling runs after the reply is on screen, and speech is requested after
                // that.
                handleSafety(reply.safety)
                _events.send(ChatEvent.Speak(reply.text))
            }

            is ApiResult.Failure -> if (_state.value.demoMode) {
                setStatus(userMessage, MessageStatus.SENT)
                answered = true
                val demoText = DemoResponder.reply(mode, demoTurn++)
                append(
                    ChatMessage(
                        role = ChatRole.ASSISTANT,
                        content = demoText,
                        origin = MessageOrigin.DEMO,
                        replyTo = userMessage.messageId,
                    ),
                )
            } else {
                setStatus(userMessage, MessageStatus.FAILED)
                answered = true
                _state.update { it.copy(error = result.error) }
            }
        }
        } catch (e: CancellationException) {
            if (!answered && persistent) {
                withContext(NonCancellable) {
                    conversations.setStatus(userMessage.messageId, MessageStatus.FAILED)
                }
            }
            throw e
        } finally {
            conversations.clearInFlight(userMessage.messageId)
        }
    }

    // CRISIS reuses the crisis route without adding another reply. SHOW_SUPPORT only lists
    // resources. SUGGEST_SUPPORT only sets the flag.
    private suspend fun handleSafety(safety: SafetyAssessment) {
        when (safety.action) {
            SafetyAction.CRISIS ->
                routeToCrisis(
                    SafetyResources.resolve(safety.resources),
                    alreadyAnswered = true,
                )
            SafetyAction.SHOW_SUPPORT ->
                _state.update {
                    it.copy(supportResources = SafetyResources.resolve(safety.resources))
                }
            SafetyAction.SUGGEST_SUPPORT -> _state.update { it.copy(suggestHuman = true) }
            SafetyAction.NONE -> Unit
        }
    }

    // Without an earlier answer, a fixed crisis reply with an IMMEDIATE_DANGER assessment is
    // appended first. In every case, resources are set and the safety sheet event is sent.
    private suspend fun routeToCrisis(resources: List<SupportResource>, alreadyAnswered: Boolean = false, replyTo: String? = null) {
        if (!alreadyAnswered) {
            val safety = SafetyAssessment(SafetyLevel.IMMEDIATE_DANGER, SafetyAction.CRISIS, resources)
            val status = if (inAccount) MessageStatus.UPLOAD_PENDING else MessageStatus.SENT
            val fallback =
                ChatMessage(
                    role = ChatRole.ASSISTANT,
                    content = CRISIS_TEXT,
                    origin = MessageOrigin.SAFETY,
                    safety = safety,
                    status = status,
                    replyTo = replyTo,
                )
            append(fallback)
        }
        _state.update { it.copy(supportResources = resources) }
        _events.send(ChatEvent.OpenSafety(resources))
    }

    // If the upload succeeds and the same conversation is still open, the conversation is marked
    // synced and every UPLOAD_PENDING message on screen becomes SENT.
    private fun uploadPending() {
        val target = conversation.id
        viewModelScope.launch {
            if (conversations.uploadPending(target) && conversation.id == target) {
                conversation = conversation.copy(remoteState = "ACCOUNT_SYNCED")
                _state.update { current ->
                    current.copy(messages = current.messages.map { message ->
                        if (message.status == MessageStatus.UPLOAD_PENDING) {
                            message.copy(status = MessageStatus.SENT)
                        } else message
                    })
                }
            }
        }
    }

    // The screen is updated first. Outside private mode the message is then saved with the current
    // summary.
    private suspend fun append(message: ChatMessage) {
        _state.update { it.copy(messages = it.messages + message) }
        if (persistent) conversations.append(conversation.id, mode, message, summary)
    }

    // Matches by message id. The stored status is written only outside private mode.
    private suspend fun setStatus(message: ChatMessage, status: MessageStatus) {
        _state.update { current ->
            current.copy(
                messages = current.messages.map {
                    if (it.messageId == message.messageId) it.copy(status = status) else it
                },
            )
        }
        if (persistent) conversations.setStatus(message.messageId, status)
    }
}
