/*
 * Implements ConversationRemote by running each API client call on the io dispatcher, away from
 * the caller's thread. get and delete turn the missing-conversation status into a result instead
 * of an exception.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.data.network.BririLiaApiClient
import com.bririlia.demo.data.network.dto.AppendMessageDto
import com.bririlia.demo.data.network.dto.AppendRequestDto
import com.bririlia.demo.data.network.dto.ConversationDetailDto
import com.bririlia.demo.data.network.dto.ConversationListDto
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * The io dispatcher defaults to Dispatchers.IO and can be replaced, for example by a test
 * dispatcher.
 */
class ApiConversationRemote(
    private val client: BririLiaApiClient,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ConversationRemote {

    override suspend fun list(): ConversationListDto = withContext(io) {
        client.api().conversations()
    }

    override suspend fun get(id: String): ConversationDetailDto? = withContext(io) {
        try {
            client.api().conversation(id)
        } catch (e: HttpException) {
            // A 404 becomes null, so a missing conversation is an ordinary result; any other HTTP
            // error is rethrown.
            if (e.code() == 404) null else throw e
        }
    }

    override suspend fun append(
        id: String,
        mode: String,
        messages: List<AppendMessageDto>,
    ) {
        withContext(io) {
            client.api().appendMessages(id, AppendRequestDto(mode = mode, messages = messages))
        }
    }

    /**
     * Treats both 204 and 404 as a successful delete; any other status is thrown as an
     * [HttpException].
     */
    override suspend fun delete(id: String): Boolean = withContext(io) {
        // deleteConversation returns the raw Retrofit response instead of throwing, so the status
        // code is checked here.
        val resp = client.api().deleteConversation(id)
        when (resp.code()) {
            204, 404 -> true
            else -> throw HttpException(resp)
        }
    }
}
