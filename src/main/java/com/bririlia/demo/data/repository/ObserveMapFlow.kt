/*
 * Presents a flow of message rows as a flow of domain messages. Nothing runs until collect is
 * called, and each call subscribes to the source through a new ObserveMapCollector.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.data.local.db.ChatMessageEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveMapFlow(
    private val source: Flow<List<ChatMessageEntity>>,
    private val repository: ConversationRepository,
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        source.collect(ObserveMapCollector(collector, repository))
    }
}
