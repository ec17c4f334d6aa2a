/*
 * When invoked, sends a conversation's pending messages to the remote in chunks, then marks the
 * stored conversation as account-synced.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.data.local.db.ChatMessageEntity
import com.bririlia.demo.data.local.db.ConversationEntity

internal class UploadPendingAction(
    private val pending: List<ChatMessageEntity>,
    private val remote: ConversationRemote,
    private val conversationId: String,
    private val conversation: ConversationEntity,
    private val repository: ConversationRepository,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Upload in batches of ten, marking each batch as sent once appended.
        for (chunk in pending.chunked(ConversationRepository.APPEND_LIMIT)) {
            remote.append(conversationId, conversation.mode, chunk.map(repository::toAppend))
            // Statuses change only after append returns, so if a chunk throws, it and later chunks
            // stay unsent while earlier ones stay SENT. An empty pending list skips the loop but
            // still syncs the state.
            chunk.forEach { repository.dao.setStatus(it.messageId, "SENT") }
        }
        // Re-reads the row so that fields changed since capture are kept. If the row is gone,
        // nothing is written.
        repository.dao.conversation(conversationId)?.let { latest ->
            repository.dao.upsertConversation(
                latest.copy(
                    remoteState = "ACCOUNT_SYNCED",
                ),
            )
        }
    }
}
