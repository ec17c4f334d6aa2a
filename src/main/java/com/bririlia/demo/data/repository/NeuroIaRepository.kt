/*
 * Wraps the backend's chat, greeting, simulation and status endpoints in suspend calls that run on
 * an injectable dispatcher and never throw. Each request call builds a request DTO from domain
 * values and sends it through `client.api()`. It then maps the response DTO to a domain reply, or
 * turns any thrown error into an `ApiResult.Failure` via `ApiError.from`. Chat and simulation
 * history pass through a shared trimming step. `availability` and the `ApiError.availability`
 * extension together reduce both status replies and failures to a single `ModelAvailability`
 * value.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.core.model.SafetyAction
import com.bririlia.demo.core.model.SafetyAssessment
import com.bririlia.demo.core.model.SafetyLevel
import com.bririlia.demo.core.model.SimulationIntensity
import com.bririlia.demo.core.model.SimulationScenario
import com.bririlia.demo.core.model.SupportResource
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.data.network.ApiResult
import com.bririlia.demo.data.network.BririLiaApiClient
import com.bririlia.demo.data.network.dto.ChatContextDto
import com.bririlia.demo.data.network.dto.ChatRequestDto
import com.bririlia.demo.data.network.dto.ChatResponseDto
import com.bririlia.demo.data.network.dto.ConversationRefDto
import com.bririlia.demo.data.network.dto.MessageDto
import com.bririlia.demo.data.network.dto.SafetyDto
import com.bririlia.demo.data.network.dto.SceneContextDto
import com.bririlia.demo.data.network.dto.SimulationRequestDto
import com.bririlia.demo.data.network.dto.StatusDto
import com.bririlia.demo.data.network.dto.VisualContextDto
import com.bririlia.demo.feature.camera.VisualTurnContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

/**
 * Maps a service failure to the model availability state. Errors that match no known case
 * become `CHECK_FAILED`.
 */
fun ApiError.availability(): ModelAvailability = when {
    // Branches are tried in order, so an error that needs sign-in maps to SIGN_IN_REQUIRED even if
    // it is also an `Account` error.
    needsSignIn -> ModelAvailability.SIGN_IN_REQUIRED
    this is ApiError.Account -> ModelAvailability.ACCOUNT_ERROR
    this == ApiError.Offline -> ModelAvailability.OFFLINE
    this == ApiError.SessionFailed -> ModelAvailability.SESSION_ERROR
    this == ApiError.ModelUnavailable -> ModelAvailability.UNAVAILABLE
    this == ApiError.ModelQuotaExceeded -> ModelAvailability.QUOTA_EXCEEDED
    // Two distinct errors collapse into BUSY, and two timeout kinds into TIMEOUT, so callers
    // cannot tell them apart from the result.
    this == ApiError.ConversationBusy || this == ApiError.RateLimited -> ModelAvailability.BUSY
    this == ApiError.Timeout || this == ApiError.ModelTimeout -> ModelAvailability.TIMEOUT
    else -> ModelAvailability.CHECK_FAILED
}

/**
 * Level and action go through `fromWire`, and each resource is copied field by field; an empty
 * resource list yields an empty list.
 */
fun SafetyDto.toDomain(): SafetyAssessment = SafetyAssessment(
    level = SafetyLevel.fromWire(level),
    action = SafetyAction.fromWire(action),
    resources = resources.map { SupportResource(it.id, it.kind, it.name, it.phone) },
)

/**
 * Every public call switches to `io`, so callers may invoke them from the main thread; tests can
 * pass their own dispatcher.
 */
class NeuroIaRepository(
    private val client: BririLiaApiClient,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun chat(
        mode: NeuroIaMode,
        history: List<ChatMessage>,
        summary: String?,
        conversation: ConversationRef? = null,
        visual: VisualTurnContext? = null,
        privateMode: Boolean = false,
    ): ApiResult<NeuroIaReply> = withContext(io) {
        try {
            // A private turn never crosses the wire as a conversation id.
            val ref = conversation?.takeUnless { privateMode }
            // A blank or null summary is sent as null, and the region field is the same fixed
            // string on every request this class builds.
            val body = ChatRequestDto(
                mode = mode.wire,
                messages = history.toWire(),
                summary = summary?.takeIf { it.isNotBlank() },
                context = visual?.toWire(),
                conversation = ref?.let { ConversationRefDto(it.conversationId, it.messageId) },
                region = "NI",
                privateMode = privateMode,
            )
            // Goes through `sendChat` rather than the API directly, so a `400` can be retried
            // without the private-mode field.
            val response = sendChat(body)
            ApiResult.Success(
                NeuroIaReply(
                    text = response.reply,
                    safety = response.safety.toDomain(),
                    summary = response.summary.orEmpty(),
                    model = response.meta.model,
                    latencyMs = response.meta.latencyMs,
                    generatedByModel = response.meta.generated,
                    receipt = response.conversation?.run {
                        // A receipt is built only when the response carries a conversation block;
                        // its timestamps are converted with `ConversationRepository.instant`.
                        TurnReceipt(
                            conversationId = id,
                            messageId = messageId,
                            messageCreatedAt = ConversationRepository.instant(messageCreatedAt),
                            replyId = replyId,
                            replyCreatedAt = ConversationRepository.instant(replyCreatedAt),
                            replayed = replayed,
                        )
                    },
                    sources = response.meta.sources,
                ),
            )
        } catch (e: Throwable) {
            // Errors from building the body, from both send attempts and from mapping the response
            // all end up here.
            ApiResult.Failure(ApiError.from(e))
        }
    }

    /**
     * Proactive greeting for a conversation that has not started yet. Sends no user turn at all:
     * the greeting is generated from the visual context alone, which is left out when presence
     * is unknown.
     */
    suspend fun greet(
        personPresent: Boolean?,
        multiplePeople: Boolean = false,
    ): ApiResult<NeuroIaReply> = withContext(io) {
        try {
            // With `personPresent` null, no visual context is built and the request carries only
            // mode and region.
            val visual = personPresent?.let {
                VisualContextDto(personPresent = it, multiplePeople = multiplePeople)
            }
            val body = ChatRequestDto(
                mode = NeuroIaMode.GREETING.wire,
                context = visual?.let { ChatContextDto(visual = it) },
                region = "NI",
            )
            // Calls the API directly, so a `400` here is not retried and becomes a failure.
            val response = client.api().chat(body)
            // The greeting reply has an empty summary and keeps the default null receipt and empty
            // sources.
            ApiResult.Success(
                NeuroIaReply(
                    text = response.reply,
                    safety = response.safety.toDomain(),
                    summary = "",
                    model = response.meta.model,
                    latencyMs = response.meta.latencyMs,
                    generatedByModel = response.meta.generated,
                ),
            )
        } catch (e: Throwable) {
            ApiResult.Failure(ApiError.from(e))
        }
    }

    suspend fun simulate(
        scenario: SimulationScenario,
        intensity: SimulationIntensity,
        history: List<ChatMessage>,
        finish: Boolean,
    ): ApiResult<SimulationReply> = withContext(io) {
        try {
            // History is trimmed to the last `MAX_HISTORY` messages, the same way as chat history.
            val response = client.api().simulation(
                SimulationRequestDto(
                    scenario = scenario.wire,
                    intensity = intensity.wire,
                    messages = history.toWire(),
                    finish = finish,
                    region = "NI",
                ),
            )
            ApiResult.Success(
                SimulationReply(
                    text = response.reply,
                    finished = response.finished,
                    interrupted = response.interrupted,
                    safety = response.safety.toDomain(),
                    generatedByModel = response.meta.generated,
                ),
            )
        } catch (e: Throwable) {
            ApiResult.Failure(ApiError.from(e))
        }
    }

    /** Never throws: an unreachable backend is reported as an availability state. */
    suspend fun availability(): ModelAvailability = withContext(io) {
        val status: ApiResult<StatusDto> = try {
            // Wrapped in its own try so that a network failure still yields an availability value
            // instead of an exception.
            ApiResult.Success(client.api().status())
        } catch (e: Throwable) {
            ApiResult.Failure(ApiError.from(e))
        }
        // Only the exact strings "loaded", "loading" and "sleeping" are recognised; any other
        // model status, for example an unknown one, counts as UNAVAILABLE.
        when (status) {
            is ApiResult.Success -> when (status.value.model) {
                "loaded" -> ModelAvailability.AVAILABLE
                "loading" -> ModelAvailability.LOADING
                "sleeping" -> ModelAvailability.SLEEPING
                else -> ModelAvailability.UNAVAILABLE
            }
            is ApiResult.Failure -> status.error.availability()
        }
    }

    // Exactly one of `sceneStatus` or `scene` is set on the resulting context, depending on which
    // case the turn context is.
    private fun VisualTurnContext.toWire(): ChatContextDto = when (this) {
        // The turn context itself transports the reason an observation is absent.
        is VisualTurnContext.Missing -> ChatContextDto(sceneStatus = wire)
        is VisualTurnContext.Scene -> ChatContextDto(
            scene = SceneContextDto(
                scene = observation.scene,
                objects = observation.objects,
                actions = observation.actions,
                people = observation.people,
                visibleText = observation.visibleText,
                observedAt = observation.observedAt,
                signature = observation.signature,
            ),
        )
    }

    /**
     * On a `400`, the request is sent once more without the private-mode field, unless it carried
     * none or was a private turn tied to a conversation.
     */
    private suspend fun sendChat(body: ChatRequestDto): ChatResponseDto = try {
        client.api().chat(body)
    } catch (error: HttpException) {
        // For example, with code 400, `privateMode` false and no conversation, the body is resent.
        // With `privateMode` true and a conversation set, or with any non-400 code, the original
        // error propagates.
        if (error.code() != 400 || body.privateMode == null || (body.privateMode && body.conversation != null)) {
            throw error
        }
        // If this second attempt throws, that exception propagates to the caller's catch.
        client.api().chat(body.copy(privateMode = null))
    }

    private fun List<ChatMessage>.toWire(): List<MessageDto> =
        takeLast(MAX_HISTORY).map {
            MessageDto(
                role = if (it.role == ChatRole.USER) "user" else "assistant",
                content = it.content.take(2000),
            )
        }

    companion object {
        /**
         * Upper bound on messages sent per request by both chat and simulation.
         */
        const val MAX_HISTORY = 20
    }
}
