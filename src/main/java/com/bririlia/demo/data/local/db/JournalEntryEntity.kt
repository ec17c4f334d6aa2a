/*
 * Maps one journal_entries row, and leaving id at 0 lets Room assign the key on insert.
 */
package com.bririlia.demo.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "journal_entries")
data class JournalEntryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val body: String,
    val mood: String?,
    val createdAt: Long,
    val updatedAt: Long
)
