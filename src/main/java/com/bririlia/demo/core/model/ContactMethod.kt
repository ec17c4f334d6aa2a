/*
 * Lists contact channels, each with a wire code and a Spanish label.
 */
package com.bririlia.demo.core.model

/**
 * In every constant, wire equals the constant's own name.
 */
enum class ContactMethod(val wire: String, val label: String) {
    EMAIL("EMAIL", "Correo"),
    PHONE("PHONE", "Llamada"),
    WHATSAPP("WHATSAPP", "WhatsApp"),
    IN_APP("IN_APP", "Dentro de la app")
}
