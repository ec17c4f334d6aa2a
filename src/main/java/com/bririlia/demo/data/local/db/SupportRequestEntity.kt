package com.bririlia.demo.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Solicitud de soporte guardada localmente. */
@Entity(tableName = "support_requests")
data class SupportRequestEntity(
    @PrimaryKey val requestId: String,
    val topic: String,
    val contactMethod: String,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
)
