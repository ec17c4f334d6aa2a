/*
 * Lists support request topics, each pairing a wire string with a Spanish display title.
 */
package com.bririlia.demo.core.model

/** Tema de una solicitud de apoyo. */
enum class SupportTopic(val wire: String, val title: String) {
    /**
     * Every wire value equals its constant's name.
     */
    PROFESSIONAL("PROFESSIONAL", "Profesionales de la salud"),
    APPOINTMENT("APPOINTMENT", "Agenda una cita"),
    ORIENTATION("ORIENTATION", "Primera orientación"),
    URGENT_SUPPORT("URGENT_SUPPORT", "Necesito apoyo pronto"),
}
