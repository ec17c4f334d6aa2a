/*
 * Binds a ChatMessageEntity to the twelve placeholders of an INSERT OR ABORT. A conflict fails the
 * statement, which Room reports as an exception.
 */
package com.bririlia.demo.data.local.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** Inserts a chat message, aborting on conflict. */
class ChatMessageAbortInsert internal constructor() : EntityInsertAdapter<ChatMessageEntity>() {
    /**
     * nullif(?, 0) turns an id of 0 into NULL, so SQLite picks the next rowid. Any other id is
     * stored as given.
     */
    override fun createQuery(): String = "INSERT OR ABORT INTO `chat_messages` (`id`,`conversationId`,`role`,`content`,`origin`,`safetyLevel`,`safetyAction`,`createdAt`,`messageId`,`status`,`replyTo`,`sourcesJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: ChatMessageEntity,
    ) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.role)
        statement.bindText(4, entity.content)
        statement.bindText(5, entity.origin)
        statement.bindText(6, entity.safetyLevel)
        statement.bindText(7, entity.safetyAction)
        statement.bindLong(8, entity.createdAt)
        statement.bindText(9, entity.messageId)
        statement.bindText(10, entity.status)
        // replyTo is the only nullable column here, so it needs bindNull. Every other text field
        // is bound directly.
        val replyTo: String? = entity.replyTo
        if (replyTo == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, replyTo)
        }
        statement.bindText(12, entity.sourcesJson)
    }
}
