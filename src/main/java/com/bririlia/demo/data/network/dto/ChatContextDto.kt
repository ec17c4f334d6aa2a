package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

// === Chat ===

@Serializable
data class ChatContextDto(
    val visual: VisualContextDto? = null,
    val scene: SceneContextDto? = null,
    val sceneStatus: String? = null,
)
