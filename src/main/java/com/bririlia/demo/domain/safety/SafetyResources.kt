package com.bririlia.demo.domain.safety

import com.bririlia.demo.core.model.SupportResource

/**
 * Servicios de emergencia de la región [REGION], verificados en [VERIFIED_AT].
 * Se usan cuando el servidor no entrega recursos propios.
 */
object SafetyResources {
    const val REGION = "NI"
    const val VERIFIED_AT = "2026-10-07"

    val nicaragua = listOf(
        SupportResource("ni-medical-emergency", "emergency", "Asistencia médica de emergencia", "128"),
        SupportResource("ni-police", "emergency", "Policía", "118"),
        SupportResource("ni-fire", "emergency", "Bomberos", "115"),
    )

    /**
     * The server list wins whenever it has any entry. The fallback list is used only for an empty
     * one and is never merged.
     */
    fun resolve(fromServer: List<SupportResource>): List<SupportResource> =
        if (fromServer.isEmpty()) nicaragua else fromServer
}
