/*
 * Serializable record of a created support request; an absent safety field decodes as a default
 * SafetyDto.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SupportCreatedDto(
    val requestId: String,
    val status: String,
    val createdAt: String,
    val safety: SafetyDto = SafetyDto()
)
