/*
 * Serializable conversation list; absent fields decode to empty and false.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ConversationListDto(
    val conversations: List<ConversationDto> = emptyList(),
    val hasMore: Boolean = false
)
