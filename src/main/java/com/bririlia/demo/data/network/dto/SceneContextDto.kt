/*
 * Serializable scene record holding object, action and visible-text lists, a people count, and
 * observedAt and signature strings.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every field present.
 */
@Serializable
data class SceneContextDto(
    val scene: String,
    val objects: List<String>,
    val actions: List<String>,
    val people: Int,
    val visibleText: List<String>,
    val observedAt: String,
    val signature: String
)
