/*
 * Serializable data holder for a support request's status, with timestamps kept as plain strings.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/**
 * When decoding, topic and preferredContact may be absent and become null, but all other fields
 * are required.
 */
@Serializable
data class SupportStatusDto(
    val requestId: String,
    val status: String,
    val topic: String? = null,
    val preferredContact: String? = null,
    val createdAt: String,
    val updatedAt: String,
)
