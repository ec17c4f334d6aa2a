/*
 * One conversation with its stored messages, which decode as an empty list when absent.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ConversationDetailDto(
    val conversation: ConversationDto,
    val messages: List<StoredMessageDto> = emptyList()
)
