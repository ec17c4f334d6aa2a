package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/**
 * What the server saw in one capture. No field has a default, so decoding fails if any key is
 * absent.
 */
@Serializable
data class SceneObservationDto(
    val scene: String,
    val objects: List<String>,
    val actions: List<String>,
    val people: Int,
    val visibleText: List<String>,
)
