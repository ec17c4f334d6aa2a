package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Resultado del análisis de seguridad del backend.
 * [level]  — nivel de riesgo; por defecto "NORMAL"
 * [action] — acción a realizar; por defecto "none"
 */
@Serializable
data class MessageSafetyDto(
    val level: String = "NORMAL",
    val action: String = "none"
)
