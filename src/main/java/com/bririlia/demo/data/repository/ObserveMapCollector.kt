package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.data.local.db.ChatMessageEntity

import kotlinx.coroutines.flow.FlowCollector

class ObserveMapCollector(
    private val collector: FlowCollector<List<ChatMessage>>,
    private val repository: ConversationRepository,
) : FlowCollector<List<ChatMessageEntity>> {
    /**
     * Maps each entity list to domain messages in order; an empty list is emitted as an empty
     * list.
     */
    override suspend fun emit(value: List<ChatMessageEntity>) {
        collector.emit(value.map(repository::toDomain))
    }
}
