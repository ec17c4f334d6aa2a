/*
 * Room table row for one conversation, keyed by a caller-supplied string id rather than a
 * generated one; title, summary and remoteState have defaults.
 */
package com.bririlia.demo.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val mode: String,
    val summary: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    val title: String = "",
    val remoteState: String = "LOCAL_ONLY",
    val deletedAt: Long? = null,
)
