package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Destino de navegación tras completar una actividad.
 *
 * @param activityId Identificador de la actividad completada.
 * @param type    tipo de la actividad serializado como texto.
 */
@Serializable
data class ActivityCompleted(val activityId: Long, val type: String)
