/*
 * Runs one chat practice simulation: it keeps the screen state in a StateFlow, adds user and
 * assistant messages, and asks the remote simulate call for each assistant turn. The app checks
 * user text locally first, and a danger result ends the session with help resources and skips the
 * remote call. A remote reply can interrupt the session for a crisis, complete it and record an
 * activity, or show support resources. When the call fails, demo mode supplies a scripted reply;
 * without demo mode the error is stored so the user can retry. A buffered channel carries one-shot
 * events such as text to speak and a request to open safety resources.
 */
package com.bririlia.demo.ui.screens.simulation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririlia.demo.core.model.ActivityType
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageOrigin
import com.bririlia.demo.core.model.SafetyAction
import com.bririlia.demo.core.model.SafetyAssessment
import com.bririlia.demo.core.model.SafetyLevel
import com.bririlia.demo.core.model.SimulationIntensity
import com.bririlia.demo.core.model.SimulationScenario
import com.bririlia.demo.core.model.SupportResource
import com.bririlia.demo.data.network.ApiResult
import com.bririlia.demo.data.repository.ActivityRepository
import com.bririlia.demo.data.repository.NeuroIaRepository
import com.bririlia.demo.data.repository.SettingsRepository
import com.bririlia.demo.domain.demo.DemoResponder
import com.bririlia.demo.domain.safety.LocalRiskClassifier
import com.bririlia.demo.domain.safety.SafetyResources
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class SimulationViewModel(
    scenario: SimulationScenario,
    intensity: SimulationIntensity,
    private val neuroIa: NeuroIaRepository,
    private val activities: ActivityRepository,
    private val settings: SettingsRepository,
    private val voice: Boolean = false,
) : ViewModel() {

    private val _state = MutableStateFlow(SimulationUiState(scenario = scenario, intensity = intensity))
    val state: StateFlow<SimulationUiState> = _state.asStateFlow()

    /**
     * The buffer lets send usually return without waiting when no collector is active, and
     * receiveAsFlow gives each event to only one collector.
     */
    private val _events = Channel<SimulationEvent>(Channel.BUFFERED)
    val events: Flow<SimulationEvent> = _events.receiveAsFlow()

    /**
     * Advances only on demo fallbacks, so scripted replies keep their own order apart from real
     * turns.
     */
    private var demoTurn = 0

    /**
     * The opening request has no messages yet, so the assistant speaks first, and sending stays
     * true until it answers.
     */
    init { request(closing = false) }

    fun send(text: String, finishAfter: Boolean = false) {
        val clean = text.trim()
        // Blank input, a request in flight, or a finished session is ignored, so no user turn is
        // added twice or after the end.
        if (clean.isBlank() || _state.value.sending || _state.value.finished) return
        _state.update {
            it.copy(
                messages = it.messages + ChatMessage(role = ChatRole.USER, content = clean),
                answers = it.answers + 1,
                error = null,
            )
        }
        // Local check over every user turn before asking the remote model
        val userTurns = _state.value.messages.filter { it.role == ChatRole.USER }.map { it.content }
        // A danger level in any earlier turn still counts here, because the whole list is
        // classified and not only the newest text.
        if (LocalRiskClassifier.classifyConversation(userTurns) == SafetyLevel.IMMEDIATE_DANGER) {
            // Passing no assessment makes interrupt build an IMMEDIATE_DANGER / CRISIS one and
            // always emit OpenSafety.
            interrupt(
                SafetyResources.nicaragua,
                "Gracias por contármelo. Lo que dices es muy importante y me preocupa tu " +
                    "seguridad. Si estás en peligro ahora mismo, llama a los servicios de " +
                    "emergencia o pide a alguien de confianza que esté contigo. No tienes que " +
                    "pasar por esto a solas: aquí tienes opciones para pedir ayuda ahora. Sigo " +
                    "aquí contigo.",
            )
            // Returning here keeps the risky text from reaching the remote model.
            return
        }
        request(closing = finishAfter)
    }

    fun finish() {
        if (_state.value.finished || _state.value.sending) return
        // With no user turn there is nothing to close, so the session ends without a remote call
        // or an activity record.
        if (_state.value.messages.none { it.role == ChatRole.USER }) {
            _state.update { it.copy(finished = true) }
            return
        }
        request(closing = true)
    }

    /**
     * Retry always sends a non-closing request over the current messages.
     */
    fun retry() = request(closing = false)

    private fun request(closing: Boolean) {
        // This runs before launch, so a second send in the same frame already sees sending and is
        // rejected.
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            // The snapshot already holds the user message that send just added.
            val current = _state.value
            when (val result = neuroIa.simulate(current.scenario, current.intensity, current.messages, closing)) {
                is ApiResult.Success -> {
                    val reply = result.value
                    _state.update {
                        it.copy(
                            messages = it.messages + ChatMessage(
                                role = ChatRole.ASSISTANT,
                                content = reply.text,
                                origin = if (reply.generatedByModel) MessageOrigin.MODEL else MessageOrigin.SAFETY,
                                safety = reply.safety,
                            ),
                            sending = false,
                        )
                    }
                    // Every successful reply is spoken, crisis replies included, before the
                    // branches below run.
                    _events.send(SimulationEvent.Spoken(reply.text))
                    // Order sets priority: crisis first, then completion, then support. A finished
                    // reply that also asks for crisis is never recorded as an activity.
                    if (reply.interrupted || reply.safety.action == SafetyAction.CRISIS) {
                        // The text is null because the reply is already in the list. With a
                        // non-CRISIS action, only an interrupted flag marks the state, and no
                        // OpenSafety event is sent.
                        interrupt(SafetyResources.resolve(reply.safety.resources), null, reply.safety)
                    } else if (reply.finished) {
                        complete()
                    } else if (reply.safety.action == SafetyAction.SHOW_SUPPORT) {
                        _state.update { it.copy(resources = SafetyResources.resolve(reply.safety.resources)) }
                    }
                }
                is ApiResult.Failure -> {
                    // Demo mode is read once, at the moment of failure.
                    val demo = settings.preferences.first().demoMode
                    if (demo) {
                        // Post-increment: the first fallback asks for turn 0, the next for turn 1.
                        val reply = DemoResponder.simulationReply(demoTurn++, closing)
                        _state.update {
                            it.copy(
                                messages = it.messages + ChatMessage(
                                    role = ChatRole.ASSISTANT,
                                    content = reply,
                                    origin = MessageOrigin.DEMO,
                                ),
                                sending = false,
                            )
                        }
                        // A demo close only sets finished, records no activity and leaves
                        // activityId unset.
                        if (closing) _state.update { it.copy(finished = true) }
                    } else {
                        _state.update { it.copy(sending = false, error = result.error) }
                    }
                }
            }
        }
    }

    private suspend fun complete() {
        // Voice wins over scenario: a voice session of SOCIAL_EVENT is recorded as VOICE_PRACTICE.
        val type = when {
            voice -> ActivityType.VOICE_PRACTICE
            _state.value.scenario == SimulationScenario.SOCIAL_EVENT -> ActivityType.SOCIAL_SIMULATION
            else -> ActivityType.SIMULATION
        }
        val id = activities.record(type)
        _state.update { it.copy(finished = true, activityId = id) }
    }

    private fun interrupt(
        resources: List<SupportResource>,
        text: String?,
        safety: SafetyAssessment? = null,
    ) {
        viewModelScope.launch {
            if (text != null) {
                _state.update {
                    it.copy(
                        messages = it.messages + ChatMessage(
                            role = ChatRole.ASSISTANT,
                            content = text,
                            origin = MessageOrigin.SAFETY,
                            safety = safety ?: SafetyAssessment(
                                SafetyLevel.IMMEDIATE_DANGER,
                                SafetyAction.CRISIS,
                                resources,
                            ),
                        ),
                    )
                }
            }
            // Setting finished makes send and finish ignore later input.
            _state.update { it.copy(sending = false, finished = true, interrupted = true, resources = resources) }
            // OpenSafety opens only for a local danger or a CRISIS action.
            if (safety == null || safety.action == SafetyAction.CRISIS) {
                _events.send(SimulationEvent.OpenSafety(resources))
            }
        }
    }
}
