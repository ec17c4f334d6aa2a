/*
 * Presents a flow of conversation rows as a flow of overviews. Each collect call subscribes to the
 * source again and maps every emission through HistoryMapCollector.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.ConversationOverview
import com.bririlia.demo.data.local.db.ConversationEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HistoryMapFlow(
    private val source: Flow<List<ConversationEntity>>,
) : Flow<List<ConversationOverview>> {
    override suspend fun collect(collector: FlowCollector<List<ConversationOverview>>) {
        source.collect(HistoryMapCollector(collector))
    }
}
