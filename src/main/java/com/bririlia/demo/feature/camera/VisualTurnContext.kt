package com.bririlia.demo.feature.camera

/**
 * Contexto visual del turno: una escena observada o su ausencia.
 */
sealed interface VisualTurnContext {
    data class Scene(val observation: SceneObservation) : VisualTurnContext
    /**
     * stale separates an outdated scene from having none at all; wire gives the matching label.
     */
    data class Missing(val stale: Boolean) : VisualTurnContext {
        /** Valor de degradación: "stale" si la escena está vencida, "unavailable" si no hay. */
        val wire: String get() = if (stale) "stale" else "unavailable"
    }
}
