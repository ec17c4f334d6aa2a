/*
 * Holds a single chat message, with most of its metadata filled by defaults.
 */
package com.bririlia.demo.core.model

import java.util.UUID

/**
 * Defaults are computed only when an argument is omitted. createdAt and messageId therefore get a
 * fresh time and UUID on each construction, while copy() keeps them. origin follows role: USER
 * gives PERSON and any other role gives MODEL.
 */
data class ChatMessage(
    val id: Long = 0L,
    val role: ChatRole,
    val content: String,
    val createdAt: Long = System.currentTimeMillis(),
    val origin: MessageOrigin = if (role == ChatRole.USER) MessageOrigin.PERSON else MessageOrigin.MODEL,
    val safety: SafetyAssessment = SafetyAssessment.Normal,
    val messageId: String = UUID.randomUUID().toString(),
    val status: MessageStatus = MessageStatus.SENT,
    val replyTo: String? = null,
    val sources: List<SourceReference> = emptyList()
)
