package com.bririlia.demo.core.model

/** Una entrada del diario. */
data class JournalEntry(
    val id: Long,
    val title: String,
    val body: String,
    val mood: Mood?,
    val createdAt: Long,
    val updatedAt: Long
)
