package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Destino de navegación sin argumentos para el acceso a la cuenta.
 */
@Serializable
object AccountAccess
