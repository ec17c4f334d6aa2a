package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Error envelope returned on failure. Only `code` is required; `details` is an optional
 * list of human-readable problem descriptions.
 */
@Serializable
data class ErrorBodyDto(
    val code: String,
    val message: String? = null,
    val requestId: String? = null,
    val retryable: Boolean? = null,
    val details: List<String>? = null,
)
