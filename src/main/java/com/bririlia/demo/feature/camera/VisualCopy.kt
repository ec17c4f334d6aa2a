/*
 * Turns camera state into Spanish user-visible strings. `failure` maps each VisualFailure to a
 * short reason, and `age` renders a millisecond age as a coarse relative time. `line` builds the
 * status line from a VisualSnapshot using both helpers. Freshness arrives as the separate
 * `current` flag, not derived from the snapshot.
 */
package com.bririlia.demo.feature.camera

/**
 * User-visible copy for the camera surfaces.
 */
object VisualCopy {
    /**
     * The `when` has no else, so adding a VisualFailure value breaks compilation until it gets a
     * string here.
     */
    fun failure(failure: VisualFailure): String = when (failure) {
        VisualFailure.OFFLINE -> "sin conexi\u00f3n"
        VisualFailure.TIMEOUT -> "tard\u00f3 demasiado"
        VisualFailure.SERVER -> "no se pudo completar"
        VisualFailure.QUOTA -> "lleg\u00f3 a su l\u00edmite de hoy"
        VisualFailure.DISABLED -> "todav\u00eda no est\u00e1 disponible"
        VisualFailure.ACCOUNT -> "requiere iniciar sesi\u00f3n"
        VisualFailure.CONSENT -> "no autorizaste enviar im\u00e1genes"
    }

    fun age(ms: Long): String {
        // Negative ages clamp to zero and read as "ahora". Division truncates: 4_999 ms gives 4 s,
        // so "ahora"; 125_000 ms gives 125 s, so "hace 2 min".
        val seconds = (ms / 1_000).coerceAtLeast(0)
        return when {
            seconds < 5 -> "ahora"
            seconds < 60 -> "hace $seconds s"
            else -> "hace ${seconds / 60} min"
        }
    }

    fun line(snapshot: VisualSnapshot, current: Boolean, nowMs: Long): String {
        val observation = snapshot.observation
        return when (snapshot.mode) {
            CameraMode.OFF -> ""
            // A stored failure explains why analysis stopped; without one the line states that no
            // images are sent.
            CameraMode.PRESENCE_ONLY -> snapshot.failure
                ?.let { "An\u00e1lisis visual: ${failure(it)} \u00b7 solo presencia, en tu tel\u00e9fono" }
                ?: "Solo presencia, en tu tel\u00e9fono \u00b7 no se env\u00edan im\u00e1genes"
            // Branch order matters: a missing observation is checked first and a changed scene
            // second, so neither case ever shows an age.
            CameraMode.ANALYSIS -> when {
                observation == null && snapshot.analyzing -> "Analizando la escena\u2026"
                observation == null && snapshot.failure != null ->
                    "No se pudo analizar (${failure(snapshot.failure)}). Se reintentar\u00e1."
                observation == null -> "Esperando la primera imagen\u2026"
                snapshot.sceneChanged && snapshot.analyzing -> "La escena cambi\u00f3 \u00b7 analizando\u2026"
                snapshot.sceneChanged -> snapshot.failure
                    ?.let { "La escena cambi\u00f3 \u00b7 no se pudo analizar (${failure(it)}). Se reintentar\u00e1." }
                    ?: "La escena cambi\u00f3 \u00b7 se analizar\u00e1 en unos segundos"
                // A stale observation shows only its age, never its summary.
                !current -> "Desactualizado (${age(observation.ageMs(nowMs))})" +
                    if (snapshot.analyzing) " \u00b7 actualizando\u2026" else ""
                else -> "An\u00e1lisis ${age(observation.ageMs(nowMs))}: ${observation.summary().ifBlank { "sin detalles reconocibles" }}" +
                    if (snapshot.analyzing) " \u00b7 actualizando\u2026" else ""
            }
        }
    }
}
