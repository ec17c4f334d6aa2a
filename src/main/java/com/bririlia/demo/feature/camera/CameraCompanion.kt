package com.bririlia.demo.feature.camera

/**
 * Regla de aparición de la compañera en modo análisis: habla solo tras un silencio sostenido, no ante
 * cada gesto que el modelo nombra. Solo un repertorio ACOTADO de claves visuales se traduce a una frase
 * breve y neutral, y solo con UNA persona y una imagen reciente.
 *
 * Acotada por diseño: como mucho dos apariciones hasta el siguiente [reset] y al menos dos minutos
 * entre una aparición y la siguiente.
 */
class CameraCompanion(private val clock: () -> Long) {

    private var quietSince: Long? = null
    private var lastSpoke: Long? = null
    private var count = 0
    private var lastSignature: String? = null

    /** La misma clave se vio en capturas distintas y separadas en el tiempo: solo entonces se nombra. */
    private var confirmed = false
    private var candidate: String? = null
    private var candidateAt = 0L

    /** Vuelve al estado inicial. */
    fun reset() {
        quietSince = null
        lastSpoke = null
        count = 0
        lastSignature = null
        candidate = null
        confirmed = false
    }

    /**
     * Un turno más de la conversación. Devuelve la frase que conviene insertar, o null.
     * Exige una única persona presente.
     */
    fun offer(
        present: Boolean,
        multiple: Boolean,
        quiet: Boolean,
        observation: SceneObservation?,
    ): String? {
        val now = clock()
        // Absence or several people clear the quiet timer and the pending clue, but count and
        // lastSpoke persist until reset.
        if (!present || multiple) {
            quietSince = null
            candidate = null
            confirmed = false
            return null
        }
        if (observation != null && observation.people != 1) {
            // Si la imagen no muestra exactamente a una persona, se descarta la clave pendiente.
            candidate = null
            confirmed = false
            // Clearing lastSignature makes the next one-person frame count as new.
            lastSignature = null
        } else if (observation != null && observation.ageMs(now) <= 30_000L) {
            val frame = observation.signature
            // A repeated signature is the same capture and must not confirm itself.
            if (frame != lastSignature) {
                lastSignature = frame
                val clue = observation.actions.firstOrNull { it in CUES }
                // candidateAt keeps the first sighting, so a clue seen at 0 s and again at 9 s is
                // confirmed, while a second sighting at 3 s is not.
                if (clue != null && clue == candidate) {
                    // La misma clave en dos capturas seguidas: no era un fotograma fallido.
                    if (now - candidateAt >= 8_000L) confirmed = true
                } else {
                    candidate = clue
                    candidateAt = now
                    confirmed = false
                }
            }
        }
        if (!quiet) {
            quietSince = null
            return null
        }
        // The quiet stretch starts at the first quiet turn: quiet from 0 s means speaking is
        // possible from 8 s.
        val since = quietSince ?: now.also { quietSince = it }
        // Silencio mínimo antes de hablar.
        if (now - since < 8_000L) return null
        // Como mucho dos apariciones.
        if (count >= 2) return null
        val last = lastSpoke ?: Long.MIN_VALUE
        // Separación mínima entre apariciones.
        if (now - last < 120_000L && lastSpoke != null) return null

        // The first appearance is always INTRO. The second needs a confirmed clue and a fresh
        // one-person observation passed in this turn.
        val line = when {
            count == 0 -> INTRO
            !confirmed -> null
            // Con más de una persona no hay acción que se pueda nombrar sin adivinar a quién.
            observation == null || observation.people != 1 -> null
            observation.ageMs(now) > 30_000L -> null
            else -> CUES[candidate]
        }
        if (line != null) {
            count++
            lastSpoke = now
            // A clue must be confirmed again before it can be named.
            confirmed = false
        }
        return line
    }

    companion object {
        /** Primera aparición: invitación abierta, sin nombrar ningún gesto. */
        const val INTRO = "Si querés, contame cómo te sentís ahora. Podemos seguir a tu ritmo."

        /** Repertorio acotado de claves visuales y la frase neutral que corresponde a cada una. */
        private val CUES = mapOf(
            "una persona tiene la cabeza inclinada hacia abajo" to
                "En la última imagen se ve la cabeza inclinada hacia abajo. Si querés hacer una pausa o contarme qué pasa, te escucho.",
            "una persona se cubre parte de la cara con las manos" to
                "En la última imagen se ven unas manos cubriendo parte de la cara. Si querés contarme qué pasa, te escucho.",
        )

        /** Indica si la persona pidió no ser comentada; el texto entre comillas no cuenta. */
        fun declines(text: String): Boolean = Regex(
            "\\b(no (?:me )?(?:hables|comentes|preguntes)|no quiero (?:que me hables|comentarios|preguntas)|callate|guarda silencio|quedate en silencio)\\b"
        ).containsMatchIn(VisualRelevance.normalize(text.replace(Regex("«[^»]*»|“[^”]*”|\"[^\"\\n]*\""), " ")))
    }
}
