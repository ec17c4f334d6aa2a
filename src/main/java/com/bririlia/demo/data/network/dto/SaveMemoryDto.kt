/*
 * Serializable pair of kind and value strings, sent as a network payload.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaveMemoryDto(
    val kind: String,
    val value: String,
)
