/*
 * Decides, with no model call, whether a user utterance is about the camera. The text is
 * normalized once and then tested against a fixed list of Spanish regular expressions. Every
 * pattern is written in lowercase ASCII without accents or punctuation, so matching only works on
 * text that has gone through normalize.
 */
package com.bririlia.demo.feature.camera

import java.text.Normalizer
import java.util.Locale

/**
 * Deteccion determinista (sin LLM) de si un turno del usuario es claramente
 * sobre la camara, comparando el texto normalizado con patrones conocidos.
 */
object VisualRelevance {
    /** Normaliza para matching robusto: minusculas, sin acentos, sin puntuacion. */
    fun normalize(text: String): String {
        // NFD splits accented letters into a base letter plus a combining mark. Tracing "¿Qué
        // ves?": marks are stripped, giving "¿que ves?"; then punctuation becomes spaces, giving "
        // que ves "; trimming leaves "que ves". The letter ñ becomes n in the same way, which is
        // why the patterns spell "enseno".
        val base = Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        return base
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^a-z0-9 ]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    fun isAboutCamera(text: String): Boolean {
        val t = normalize(text)
        // Input made only of punctuation or spaces normalizes to empty and is never treated as
        // camera-related.
        if (t.isEmpty()) return false
        return PATTERNS.any { it.containsMatchIn(t) }
    }

    /**
     * The regexes are compiled once when the object initializes. The word boundaries keep "que
     * hay" from matching inside "que hayamos".
     */
    private val PATTERNS = listOf(
        "\\bque (ves|miras|observas|alcanzas a ver|hay|tengo|sostengo|llevo|" +
            "estoy haciendo|hago|es esto|es eso|dice|pone|esta escrito)\\b",
        "\\b(me ves|me puedes ver|puedes ver|lo ves|la ves|los ves|las ves|" +
            "ves esto|ves eso|ves lo|ves algo|ves bien)\\b",
        "\\b(mira esto|mira eso|mira lo|miralo|observa|fijate)\\b",
        "\\b(camara|imagen|foto|lente)\\b",
        "\\b(te muestro|te enseno|te voy a mostrar|te voy a ensenar|" +
            "muestro|mostrando|ensenando)\\b",
        "\\b(de que color|que color|lee esto|lee lo|puedes leer|" +
            "lo que dice|que letra)\\b",
        "\\b(en mi mano|en la mano|en mis manos|tengo aqui|esto que tengo|" +
            "detras de mi|a mi alrededor|mi cuarto|mi habitacion|" +
            "mi escritorio|mi mesa)\\b",
        "\\b(como se ve|donde estoy)\\b",
        // Estado aparente del usuario.
        "\\b(como me ves|como me veo|que ves en mi|mi postura|" +
            "me ves triste|me ves feliz|parezco cansado|parezco triste)\\b",
    ).map { Regex(it) }
}
