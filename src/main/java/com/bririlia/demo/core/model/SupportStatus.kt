package com.bririlia.demo.core.model

/** Estados de una solicitud de apoyo. */
enum class SupportStatus(val label: String) {
    PENDING("Pendiente de envío"),
    RECEIVED("Recibida"),
    IN_REVIEW("En revisión"),
    CONTACTED("Te contactamos"),
    CLOSED("Cerrada");

    /**
     * Lookup matches the constant name, not the label; null also yields RECEIVED.
     */
    companion object {
        /** Valores desconocidos se tratan como RECEIVED. */
        fun fromWire(value: String?): SupportStatus =
            entries.firstOrNull { it.name == value } ?: RECEIVED
    }
}
