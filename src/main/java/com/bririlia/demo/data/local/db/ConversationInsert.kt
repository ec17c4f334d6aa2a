/*
 * Binds a ConversationEntity to a plain INSERT. A row whose id already exists breaks the key and
 * fails, which the upsert uses to move on to the update.
 */
package com.bririlia.demo.data.local.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** Insert half of the conversation upsert. */
class ConversationInsert internal constructor() : EntityInsertAdapter<ConversationEntity>() {
    /**
     * The id is bound as text, not generated, so the caller always chooses it.
     */
    override fun createQuery(): String = "INSERT INTO `conversations` (`id`,`mode`,`summary`,`createdAt`,`updatedAt`,`title`,`remoteState`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: ConversationEntity,
    ) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.mode)
        statement.bindText(3, entity.summary)
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.updatedAt)
        statement.bindText(6, entity.title)
        statement.bindText(7, entity.remoteState)
        // deletedAt is the only nullable column. NULL marks a conversation that is not pending
        // deletion.
        val deletedAt: Long? = entity.deletedAt
        if (deletedAt == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, deletedAt)
        }
    }
}
