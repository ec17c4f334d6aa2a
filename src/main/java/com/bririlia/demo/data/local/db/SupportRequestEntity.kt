package com.bririlia.demo.data.local.db

/** Solicitud de soporte guardada localmente. */
data class SupportRequestEntity(
    val requestId: String,
    val topic: String,
    val contactMethod: String,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
)
