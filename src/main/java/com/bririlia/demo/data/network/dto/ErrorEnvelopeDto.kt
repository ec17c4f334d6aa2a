package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/** Error response wrapped as `{"error": {...}}`. */
@Serializable
data class ErrorEnvelopeDto(val error: ErrorBodyDto)
