/*
 * Binds a ConversationEntity to an UPDATE that overwrites every column of the row with the same
 * id. If no row matches, nothing changes.
 */
package com.bririlia.demo.data.local.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/** Update half of the conversation upsert. */
class ConversationUpdate internal constructor() : EntityDeleteOrUpdateAdapter<ConversationEntity>() {
    /**
     * Eight SET placeholders and one WHERE placeholder, nine bindings in total.
     */
    override fun createQuery(): String = "UPDATE `conversations` SET `id` = ?,`mode` = ?,`summary` = ?,`createdAt` = ?,`updatedAt` = ?,`title` = ?,`remoteState` = ?,`deletedAt` = ? WHERE `id` = ?"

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
        // A null deletedAt clears any earlier deletion mark on the row.
        val deletedAt: Long? = entity.deletedAt
        if (deletedAt == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, deletedAt)
        }
        // The WHERE id gets the same value as the SET id in slot 1, so the key is rewritten
        // unchanged.
        statement.bindText(9, entity.id)
    }
}
