package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/**
 * DTO de la petición de bootstrap.
 *
 * - installationId: identificador de la instalación.
 * - platform: por defecto "android".
 * - appVersion: versión de la app.
 * - idToken: campo opcional (null por defecto).
 */
@Serializable
data class BootstrapRequestDto(
    val installationId: String,
    val platform: String = "android",
    val appVersion: String,
    val idToken: String? = null,
)
