package com.bririlia.demo.data.local.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room assigns the row key when id is 0 on insert; messageId is unique, the index MIGRATION_1_2 builds.
 */
@Entity(tableName = "chat_messages", indices = [Index(value = ["messageId"], unique = true)])
data class ChatMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val conversationId: String,
    val role: String,
    val content: String,
    val origin: String,
    val safetyLevel: String,
    val safetyAction: String,
    val createdAt: Long,
    val messageId: String,
    val status: String = "SENT",
    val replyTo: String? = null,
    val sourcesJson: String = "[]",
)
