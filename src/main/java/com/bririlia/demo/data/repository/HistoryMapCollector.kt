/*
 * Turns each emitted list of stored conversation rows into overview items and passes the mapped
 * list downstream, with one emission out for each emission in; an empty list stays empty.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.ConversationOverview
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.data.local.db.ConversationEntity

import kotlinx.coroutines.flow.FlowCollector

class HistoryMapCollector(
    private val collector: FlowCollector<List<ConversationOverview>>,
) : FlowCollector<List<ConversationEntity>> {
    override suspend fun emit(value: List<ConversationEntity>) {
        collector.emit(
            value.map { conversation ->
                ConversationOverview(
                    conversation.id,
                    NeuroIaMode.fromWire(conversation.mode),
                    conversation.title,
                    conversation.updatedAt,
                    conversation.remoteState == "LOCAL_ONLY",
                )
            },
        )
    }
}
