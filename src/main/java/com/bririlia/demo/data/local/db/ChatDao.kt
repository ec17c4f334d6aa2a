/*
 * Room access to conversations and chat_messages. A deleted conversation is first only marked
 * through markDeleted, which hides it from observeConversations and latestConversation. It is then
 * listed by pendingDeletions until deleteConversation removes its messages and its row. Writes
 * that touch both tables run in one transaction, so readers see all of them or none of them.
 * Message status and conversation remoteState are plain strings, matched exactly.
 */
package com.bririlia.demo.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    @Insert
    suspend fun insertMessage(message: ChatMessageEntity): Long

    @Upsert
    suspend fun upsertConversation(conversation: ConversationEntity)

    @Query("DELETE FROM conversations")
    suspend fun deleteAllConversations()

    @Query("DELETE FROM chat_messages")
    suspend fun deleteAllMessages()

    /**
     * Every conversation and every message, in one transaction.
     */
    @Transaction
    suspend fun deleteAll() {
        // Messages are cleared before conversations. Both deletes commit together, or neither
        // does.
        deleteAllMessages()
        deleteAllConversations()
    }

    @Query("SELECT * FROM chat_messages WHERE conversationId = :conversationId ORDER BY createdAt ASC")
    fun observeMessages(conversationId: String): Flow<List<ChatMessageEntity>>

    @Query("SELECT * FROM chat_messages WHERE conversationId = :conversationId ORDER BY createdAt ASC")
    suspend fun messages(conversationId: String): List<ChatMessageEntity>

    /**
     * Soft-deleted rows, those with deletedAt set, are hidden here, while conversation(id) still
     * returns them.
     */
    @Query("SELECT * FROM conversations WHERE deletedAt IS NULL ORDER BY updatedAt DESC")
    fun observeConversations(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun conversation(id: String): ConversationEntity?

    @Query("SELECT * FROM conversations WHERE remoteState = :state ORDER BY updatedAt ASC")
    suspend fun conversationsInState(state: String): List<ConversationEntity>

    /**
     * Returns null when no conversation has this mode. Rows with deletedAt set are left out.
     */
    @Query("SELECT * FROM conversations WHERE mode = :mode AND deletedAt IS NULL ORDER BY updatedAt DESC LIMIT 1")
    suspend fun latestConversation(mode: String): ConversationEntity?

    @Query(
        "SELECT * FROM conversations WHERE deletedAt IS NOT NULL ORDER BY updatedAt ASC",
    )
    /**
     * Oldest first by updatedAt. markDeleted also moves updatedAt to the deletion time, so this
     * list follows the order in which conversations were deleted.
     */
    suspend fun pendingDeletions(): List<ConversationEntity>

    /**
     * updatedAt also moves, so the row sorts last in pendingDeletions.
     */
    @Query("UPDATE conversations SET deletedAt = :at, updatedAt = :at WHERE id = :id")
    suspend fun markDeleted(
        id: String,
        at: Long,
    )

    /**
     * Only the messages; the conversation row stays. deleteConversation combines the two deletes.
     */
    @Query("DELETE FROM chat_messages WHERE conversationId = :conversationId")
    suspend fun deleteMessages(conversationId: String)

    @Query("DELETE FROM conversations WHERE id = :conversationId")
    suspend fun deleteConversationRow(conversationId: String)

    /**
     * Removes this conversation's messages and its row, in one transaction.
     */
    @Transaction
    suspend fun deleteConversation(conversationId: String) {
        // Messages first, then the row, both inside the same transaction.
        deleteMessages(conversationId)
        deleteConversationRow(conversationId)
    }

    /**
     * Saves the conversation's new state and adds the message in one transaction, returning the
     * message's rowid. If the insert fails, the conversation change is rolled back too.
     */
    @Transaction
    suspend fun appendMessage(
        conversation: ConversationEntity,
        message: ChatMessageEntity,
    ): Long {
        upsertConversation(conversation)
        return insertMessage(message)
    }

    /**
     * On a constraint conflict the row is skipped and Room returns -1 instead of a rowid.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfMissing(message: ChatMessageEntity): Long

    @Query("SELECT * FROM chat_messages WHERE messageId = :messageId")
    suspend fun message(messageId: String): ChatMessageEntity?

    @Query("SELECT COUNT(*) FROM chat_messages")
    suspend fun messageCount(): Int

    /**
     * DISTINCT lists each conversation id once, however many of its messages are in this status.
     */
    @Query(
        "SELECT DISTINCT conversationId FROM chat_messages WHERE status = :status",
    )
    suspend fun conversationsWithMessagesIn(status: String): List<String>

    @Query(
        "SELECT * FROM chat_messages WHERE conversationId = :conversationId AND status = :status " +
            "ORDER BY createdAt ASC",
    )
    suspend fun messagesInState(
        conversationId: String,
        status: String,
    ): List<ChatMessageEntity>

    /**
     * Removes a single message, found by messageId rather than by rowid.
     */
    @Query("DELETE FROM chat_messages WHERE messageId = :messageId")
    suspend fun deleteMessage(messageId: String)

    @Query(
        "UPDATE chat_messages SET status = :status, createdAt = :createdAt WHERE messageId = :messageId",
    )
    /**
     * Changing createdAt also moves the message within every createdAt-ordered list, such as
     * messages() and messagesInState.
     */
    suspend fun confirm(
        messageId: String,
        status: String,
        createdAt: Long,
    )

    @Query("UPDATE chat_messages SET status = :status WHERE messageId = :messageId")
    suspend fun setStatus(
        messageId: String,
        status: String,
    )
}
