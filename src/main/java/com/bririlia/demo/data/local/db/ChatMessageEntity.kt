package com.bririlia.demo.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room assigns the row key when id is 0 on insert; messageId has no uniqueness constraint here.
 */
@Entity(tableName = "chat_messages")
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
