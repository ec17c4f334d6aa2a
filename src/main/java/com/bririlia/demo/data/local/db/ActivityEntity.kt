/*
 * A completed activity stored in Room. The optional feeling and comment are added later by
 * attachFeedback.
 */
package com.bririlia.demo.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "activity")
data class ActivityEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val completedAt: Long,
    val feeling: String? = null,
    val comment: String? = null,
)
