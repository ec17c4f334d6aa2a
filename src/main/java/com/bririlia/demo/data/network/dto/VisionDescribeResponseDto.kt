/*
 * Serializable response that pairs a scene observation with its timestamp string and signature,
 * plus an empty flag that defaults to false.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class VisionDescribeResponseDto(
    val observation: SceneObservationDto,
    val observedAt: String,
    val signature: String,
    val empty: Boolean = false
)
