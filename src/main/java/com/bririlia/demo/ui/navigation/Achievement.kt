package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Destino de navegación de un logro.
 *
 * @param type tipo de logro serializado como texto.
 */
@Serializable
data class Achievement(val type: String)
