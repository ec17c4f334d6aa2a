/*
 * Holds a decoded status reply. Only vision may be missing from the JSON, and then it is null.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class StatusDto(
    val api: String,
    val psyllm: String,
    val model: String,
    val vision: String? = null
)
