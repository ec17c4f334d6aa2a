package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

/**
 * DTO de la respuesta de bootstrap.
 *
 *   token      — token para autenticar requests posteriores
 *   tokenType  — por defecto "Bearer"
 *   expiresAt  — vencimiento del token
 *   expiresIn  — tiempo hasta expiración
 *   account    — snapshot inicial de la cuenta (opcional)
 */
@Serializable
data class BootstrapResponseDto(
    val token: String,
    val tokenType: String = "Bearer",
    val expiresAt: String,
    val expiresIn: Long,
    val account: AccountStatusDto? = null,
)
