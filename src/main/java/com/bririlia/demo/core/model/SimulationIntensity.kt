/*
 * Two rehearsal paces; each wire string equals its constant name, alongside a Spanish title and
 * subtitle.
 */
package com.bririlia.demo.core.model

/** Ritmo del ensayo social. */
enum class SimulationIntensity(val wire: String, val title: String, val subtitle: String) {
    GENTLE("GENTLE", "A tu ritmo", "Preguntas sencillas y espacio"),
    DIRECT("DIRECT", "Ponte a prueba", "Un ritmo más directo para practicar"),
}
