package com.bririlia.demo.core.model

/** Acción que la app aplica según el nivel de seguridad. */
enum class SafetyAction(val wire: String) {
    NONE("none"),
    SUGGEST_SUPPORT("suggest_support"),
    SHOW_SUPPORT("show_support"),
    CRISIS("crisis");

    companion object {
        /**
         * Matching is exact and case-sensitive. "none" needs no branch of its own because else
         * returns NONE.
         */
        fun fromWire(value: String?): SafetyAction = when (value) {
            "suggest_support" -> SUGGEST_SUPPORT
            "show_support" -> SHOW_SUPPORT
            "crisis" -> CRISIS
            else -> NONE   // desconocido o ausente → ninguna
        }
    }
}
