/*
 * Lists the practice activity kinds, each with its Spanish display label.
 */
package com.bririlia.demo.core.model

enum class ActivityType(val label: String) {
    BREATHING("Ejercicio de respiración"),
    EXPOSURE_STEP("Paso de exposición gradual"),
    SIMULATION("Simulación de conversación"),
    SOCIAL_SIMULATION("Simulación social"),
    VOICE_PRACTICE("Práctica por voz"),
    JOURNAL("Reflexión guardada");

    companion object {
        /**
         * Matches the exact, case-sensitive constant name. A null or unknown name returns null
         * instead of a default.
         */
        fun fromName(name: String?): ActivityType? = entries.firstOrNull { it.name == name }
    }
}
