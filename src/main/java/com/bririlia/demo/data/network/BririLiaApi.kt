/*
 * Declares the backend's HTTP routes as Retrofit suspend functions, which BririLiaApiClient turns
 * into concrete instances with a kotlinx.serialization converter. Most methods return decoded DTOs
 * and throw on non-2xx replies, while the delete routes return Response<Unit> so callers read the
 * status themselves. Whether a request carries a bearer token depends on which client instance it
 * goes through and on SessionAuthInterceptor's path checks, not on this interface.
 */
package com.bririlia.demo.data.network

import com.bririlia.demo.data.network.dto.AppendRequestDto
import com.bririlia.demo.data.network.dto.AppendResultDto
import com.bririlia.demo.data.network.dto.BootstrapRequestDto
import com.bririlia.demo.data.network.dto.BootstrapResponseDto
import com.bririlia.demo.data.network.dto.ChatRequestDto
import com.bririlia.demo.data.network.dto.ChatResponseDto
import com.bririlia.demo.data.network.dto.ConversationDetailDto
import com.bririlia.demo.data.network.dto.ConversationListDto
import com.bririlia.demo.data.network.dto.MemoriesDto
import com.bririlia.demo.data.network.dto.MemorySettingsDto
import com.bririlia.demo.data.network.dto.SaveMemoryDto
import com.bririlia.demo.data.network.dto.SimulationRequestDto
import com.bririlia.demo.data.network.dto.SimulationResponseDto
import com.bririlia.demo.data.network.dto.StatusDto
import com.bririlia.demo.data.network.dto.SupportCreatedDto
import com.bririlia.demo.data.network.dto.SupportRequestDto
import com.bririlia.demo.data.network.dto.SupportStatusDto
import com.bririlia.demo.data.network.dto.VisionDescribeRequestDto
import com.bririlia.demo.data.network.dto.VisionDescribeResponseDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Paths have no leading slash so Retrofit resolves them under the base URL's own path, which
 * normalize always ends with a slash.
 */
interface BririLiaApi {
    /**
     * SessionManager reaches this through the unauthenticated instance, and the interceptor also
     * skips the path, so minting a token never recurses.
     */
    @POST("v1/session/bootstrap")
    suspend fun bootstrap(@Body request: BootstrapRequestDto): BootstrapResponseDto

    /**
     * Ends the session named by the given Authorization header. The auth
     * interceptor leaves this route alone, so the header is passed explicitly.
     */
    @POST("v1/session/end")
    suspend fun endSession(@Header("Authorization") authorization: String)

    /**
     * Goes through the auth interceptor, which retries once on 401.
     */
    @POST("v1/chat")
    suspend fun chat(@Body request: ChatRequestDto): ChatResponseDto

    @POST("v1/simulation")
    suspend fun simulation(@Body request: SimulationRequestDto): SimulationResponseDto

    @POST("v1/vision/describe")
    suspend fun describeScene(@Body request: VisionDescribeRequestDto): VisionDescribeResponseDto

    /**
     * The GET and both POSTs below return the same MemoriesDto shape.
     */
    @GET("v1/memories")
    suspend fun memories(): MemoriesDto

    @POST("v1/memories")
    suspend fun saveMemory(@Body request: SaveMemoryDto): MemoriesDto

    /**
     * Response<Unit> means an HTTP error status does not throw; callers must check the response,
     * while network failures still throw.
     */
    @DELETE("v1/memories/{id}")
    suspend fun forgetMemory(@Path("id") id: String): Response<Unit>

    /**
     * Deletes the whole memory collection, with the same status handling as the single delete.
     */
    @DELETE("v1/memories")
    suspend fun forgetMemories(): Response<Unit>

    @POST("v1/memories/settings")
    suspend fun memorySettings(@Body request: MemorySettingsDto): MemoriesDto

    @GET("v1/conversations")
    suspend fun conversations(): ConversationListDto

    /**
     * The id is URL-encoded into the path by Retrofit since encoded is not set.
     */
    @GET("v1/conversations/{id}")
    suspend fun conversation(@Path("id") id: String): ConversationDetailDto

    @DELETE("v1/conversations/{id}")
    suspend fun deleteConversation(@Path("id") id: String): Response<Unit>

    /**
     * Appends to an existing conversation named by id, returning AppendResultDto rather than the
     * full detail.
     */
    @POST("v1/conversations/{id}/messages")
    suspend fun appendMessages(
        @Path("id") id: String,
        @Body request: AppendRequestDto,
    ): AppendResultDto

    /**
     * Reached without an Authorization header even on the authenticated client, because the
     * interceptor skips paths ending in /v1/status.
     */
    @GET("v1/status")
    suspend fun status(): StatusDto

    @POST("v1/support-request")
    suspend fun createSupportRequest(@Body request: SupportRequestDto): SupportCreatedDto

    /**
     * Looks up a request by the id returned from createSupportRequest.
     */
    @GET("v1/support-request/{id}")
    suspend fun supportRequest(@Path("id") id: String): SupportStatusDto
}
