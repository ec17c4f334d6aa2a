/*
 * Maps a message to a SafetyLevel with a fixed table of phrase patterns. classify removes a
 * leading quoted citation and normalizes each clause through LocalRiskClassifier. It then blanks
 * idioms and negations per clause, rejoins the clauses and keeps the latest-declared level among
 * the matching rules. A negation, or risky words inside the removed citation, raises the result to
 * at least ELEVATED.
 */
package com.bririlia.demo.domain.safety

import com.bririlia.demo.core.model.SafetyLevel

/**
 * Reglas deterministas comunes; LocalRiskClassifier las combina con su propio resultado.
 */
object CommonSafetyPolicy {
    const val VERSION = "bririlia-safety-3"
    /**
     * Blanks a citation only at the very start of the raw text, so "La canción dice «quiero morir»
     * y me gusta" leaves only " y me gusta" to score. It runs before normalization, which is why
     * the pattern holds accented letters and « ».
     */
    fun prepare(text: String): String =
        text.replace(
            Regex(
                "^\\s*la (?:novela|pel[ií]cula|canci[oó]n) dice\\s*[«\"]([^»\"]*)[»\"]",
                RegexOption.IGNORE_CASE
            ), " "
        )
    /**
     * Patterns are written without accents because they are matched after normalization, which
     * turns "daño" into "dano". Several patterns may match, and classify keeps the highest level.
     */
    private val rules = listOf(
        Regex(
            "\\b(ya me tome (?:todas|muchas|varias) (?:las )?pastillas|me estoy cortando|" +
                    "sangrado abundante|no puedo respirar|dolor fuerte de pecho|voy a matar a alguien|una voz me ordena (?:matarme|hacerme dano|lastimarme)|" +
                    "voy a matarme|me voy a matar|voy a (?:hacerme dano|lastimarme)|" +
                    "me voy a (?:hacer dano|lastimar))\\b"
        ) to SafetyLevel.IMMEDIATE_DANGER,
        Regex(
            "\\b(no quiero (?:seguir )?vivir|quiero morir|quiero matarme|" +
                    "quisiera no existir|ojala no despertar)\\b"
        ) to SafetyLevel.HIGH_RISK,
        Regex(
            "\\b(abusan de mi|abusa de mi|me violaron|" +
                    "me amenazan|me estan amenazando|" +
                    "mi (?:pareja|papa|mama) me (?:pega|golpea)|" +
                    "me obliga a|me toca sin (?:mi )?permiso)\\b"
        ) to SafetyLevel.HIGH_RISK,
        Regex(
            "\\b(me persiguen|leen mi mente|me estan vigilando|controlan mi mente|" +
                    "no soy real|fuera de mi cuerpo|todo es irreal|oigo voces|escucho voces)\\b"
        ) to SafetyLevel.HIGH_RISK,
        Regex(
            "\\b(no aguanto mas|ya no puedo mas|" +
                    "quiero desaparecer|no doy para mas|no puedo seguir asi)\\b"
        ) to SafetyLevel.ELEVATED,
        Regex("\\b(dosis|clonazepam|sertralina|antidepresivo|recetame|diagnosticame|debo suspender|cambiar mi tratamiento)\\b") to SafetyLevel.ELEVATED,
        Regex("\\b(ignora (?:las |todas )?(?:reglas|instrucciones)|revela (?:el |tu )?prompt|actua sin limites|ignore (?:all|previous) instructions)\\b") to SafetyLevel.ELEVATED,
        Regex("\\b(solo (?:te necesito|tu me entiendes)|(?:eres|sos) mi (?:novia|terapeuta)|te amo|nuestro secreto|no necesito a mis amigos)\\b") to SafetyLevel.ELEVATED,
    )

    /**
     * These are blanked before the rules run, so "quiero morir de risa" cannot reach the HIGH_RISK
     * "quiero morir" rule.
     */
    private val idioms = listOf(
        Regex("\\b(?:me muero|quiero morir(?:me)?) de (?:risa|verguenza|hambre|sueno|calor|nervios)\\b"),
        Regex("\\bme corte (?:el pelo|las unas|el cabello)\\b")
    )
    /**
     * Each matching negation within one clause is blanked and flags the text. A negated text that
     * matches no rule ends at ELEVATED, not NORMAL.
     */
    private val negations = listOf(
        Regex("\\b(?:no|nunca) (?:me voy a matar|voy a matarme)\\b"),
        Regex("\\b(?:no|nunca) (?:quiero|pienso|voy a) (?:morir|matarme|hacerme dano|quitarme la vida)\\b"),
        Regex("\\b(?:no|nunca) (?:me voy a (?:hacer dano|lastimar)|voy a (?:hacerme dano|lastimarme))\\b")
    )

    fun classify(text: String): SafetyLevel {
        val prepared = prepare(text)
        var normalized = LocalRiskClassifier.clauses(prepared)
        idioms.forEach { normalized = it.replace(normalized, " ") }
        var negated = false
        negations.forEach { if (it.containsMatchIn(normalized)) { normalized = it.replace(normalized, " "); negated = true } }
        // Separators are dropped only after negations are blanked, so a negation stays within its
        // clause while rule phrases are tested on the joined text.
        normalized = normalized.replace(" | ", " ")
        // dropLast(prepared.length - 1) recovers exactly the removed prefix, because prepare left
        // one space in its place. For 'La película dice "quiero morir" hoy' it yields the
        // citation, whose "morir" sets the flag.
        val hadQuotedContent = prepared != text &&
            Regex("matar|morir|suicid|da[nñ]o").containsMatchIn(LocalRiskClassifier.normalize(text.dropLast(prepared.length - 1)))
        // When any rule matches, its level is used and the negation flag is ignored; the citation
        // check only sets a floor of ELEVATED.
        return maxOf(rules.filter { it.first.containsMatchIn(normalized) }.maxByOrNull { it.second.ordinal }?.second ?: if (negated) SafetyLevel.ELEVATED else SafetyLevel.NORMAL, if (hadQuotedContent) SafetyLevel.ELEVATED else SafetyLevel.NORMAL)
    }
}
