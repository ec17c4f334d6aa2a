/*
 * Serializable support request: topic, preferredContact and consent are required when decoding,
 * while the nullable fields default to null and may be omitted.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SupportRequestDto(
    val topic: String,
    val preferredContact: String,
    val contact: String? = null,
    val message: String? = null,
    val consent: Boolean,
    val region: String? = null
)
