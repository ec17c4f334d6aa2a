/*
 * Turns a JPEG capture into a scene description by Base64-encoding it, calling the API client on
 * the IO dispatcher, and wrapping the reply in a VisionResult. Both suspend calls catch every
 * Throwable, convert it with ApiError.from, and branch on ApiResult, so callers get a value
 * instead of an exception. The companion's failureOf turns each describe failure into a
 * VisualFailure category.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.data.network.ApiResult
import com.bririlia.demo.data.network.BririLiaApiClient
import com.bririlia.demo.data.network.dto.VisionDescribeRequestDto
import com.bririlia.demo.feature.camera.SceneObservation
import com.bririlia.demo.feature.camera.VisualFailure
import java.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Server scene description: maps the response DTO to [SceneObservation] and any error to a stable
 * [VisualFailure].
 */
class VisionRepository(
    private val client: BririLiaApiClient,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** Monotonic clock in milliseconds, stamped on each received observation. */
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    /** Whether the vision capability is currently available; null when the status can't be read. Never throws. */
    suspend fun isAvailable(): Boolean? = withContext(io) {
        // Any throwable from obtaining the API or reading status becomes a Failure, which the when
        // below reports as null rather than false.
        val result = try {
            ApiResult.Success(client.api().status())
        } catch (e: Throwable) {
            ApiResult.Failure(ApiError.from(e))
        }
        when (result) {
            is ApiResult.Success -> result.value.vision == "available"
            is ApiResult.Failure -> null // unknown
        }
    }

    /** Sends one capture for description; returns the mapped observation or a stable failure. */
    suspend fun describe(jpeg: ByteArray): VisionResult = withContext(io) {
        // Uses the standard Base64 alphabet with padding, so for example a 3-byte capture becomes
        // 4 characters in the request.
        val encoded = Base64.getEncoder().encodeToString(jpeg)
        val result = try {
            ApiResult.Success(client.api().describeScene(VisionDescribeRequestDto(encoded, true)))
        } catch (e: Throwable) {
            ApiResult.Failure(ApiError.from(e))
        }
        when (result) {
            is ApiResult.Success -> {
                val response = result.value
                // receivedAtMs comes from the injected clock rather than the server's observedAt,
                // so it records local arrival time; with the default clock, 2_500_000_000 ns reads
                // as 2500 ms.
                VisionResult.Described(
                    SceneObservation(
                        scene = response.observation.scene,
                        objects = response.observation.objects,
                        actions = response.observation.actions,
                        people = response.observation.people,
                        visibleText = response.observation.visibleText,
                        observedAt = response.observedAt,
                        signature = response.signature,
                        receivedAtMs = clock(),
                    ),
                )
            }
            is ApiResult.Failure -> VisionResult.Failed(failureOf(result.error))
        }
    }

    companion object {
        /** Pure, deterministic error→failure mapping. */
        fun failureOf(error: ApiError): VisualFailure = when {
            // Offline and Timeout are matched by equality while Account and Server are matched by
            // type; the branches are checked in order and the first match wins.
            error == ApiError.Offline -> VisualFailure.OFFLINE
            error == ApiError.Timeout -> VisualFailure.TIMEOUT
            error == ApiError.AccountRequired || error is ApiError.Account -> VisualFailure.ACCOUNT
            // Only the listed server codes get a specific category, and VISION_TIMEOUT lands on
            // TIMEOUT like a client-side timeout; any other code falls back to SERVER.
            error is ApiError.Server -> when (error.serverCode) {
                "VISION_QUOTA_EXCEEDED" -> VisualFailure.QUOTA
                "VISION_DISABLED" -> VisualFailure.DISABLED
                "VISION_TIMEOUT" -> VisualFailure.TIMEOUT
                else -> VisualFailure.SERVER
            }
            else -> VisualFailure.SERVER
        }
    }
}
