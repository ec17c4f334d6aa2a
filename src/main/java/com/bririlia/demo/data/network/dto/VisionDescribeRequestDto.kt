/*
 * Serializable request body carrying an image string; consent is true unless the caller sets it.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class VisionDescribeRequestDto(
    val image: String,
    val consent: Boolean = true,
)
