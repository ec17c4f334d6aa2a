/*
 * Declares the remote conversation operations, so callers can depend on this contract rather than
 * on the network client.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.data.network.dto.AppendMessageDto
import com.bririlia.demo.data.network.dto.ConversationDetailDto
import com.bririlia.demo.data.network.dto.ConversationListDto

interface ConversationRemote {
    suspend fun list(): ConversationListDto
    /**
     * The API implementation returns null when the server answers 404.
     */
    suspend fun get(id: String): ConversationDetailDto?
    suspend fun append(id: String, mode: String, messages: List<AppendMessageDto>)
    suspend fun delete(id: String): Boolean
}
