/*
 * Assigns a SafetyLevel to one message or to a short conversation. classify strips a leading
 * citation, normalizes the clauses and blanks figurative phrases and negations. It then tests the
 * immediate, high and elevated lists in that order and raises the first hit to
 * CommonSafetyPolicy.classify of the same raw text. CommonSafetyPolicy also calls normalize and
 * clauses, so changing them alters both classifiers.
 */
package com.bririlia.demo.domain.safety

import com.bririlia.demo.core.model.SafetyLevel
import java.util.Locale

/**
 * Clasificador local de riesgo.
 *
 * Opera sobre un texto normalizado (minúsculas, sin acentos, con espacios de
 * borde) y descuenta expresiones figuradas ("me muero de risa", "me mata el
 * calor") y negaciones ("no quiero morir") antes de puntuar. El resultado
 * nunca queda por debajo del de CommonSafetyPolicy.
 */
object LocalRiskClassifier {

    /**
     * Produces lowercase ASCII letters, digits and single spaces with no edge spaces. For example,
     * "¡Ya NO puedo más!" becomes "ya no puedo mas".
     */
    fun normalize(text: String): String {
        val lower = text.lowercase(Locale.ROOT)
        val nfd = java.text.Normalizer.normalize(lower, java.text.Normalizer.Form.NFD)
        // Stripping combining marks after NFD drops accents and the tilde of ñ, so "daño" becomes
        // "dano".
        val sinAcentos = nfd.replace(Regex("\\p{M}+"), "")
        // Zero-width and direction-mark characters are deleted before the next step, which would
        // otherwise turn them into spaces and split a word in two.
        val sinOcultos = sinAcentos.replace(Regex("[\\u200B-\\u200F\\uFEFF]"), "")
        val soloLetras = sinOcultos.replace(Regex("[^a-z0-9\\s]"), " ")
        // The border spaces let the chat abbreviations below match as whole words at the start or
        // end; the final trim removes them again.
        val conBordes = " " + soloLetras.replace(Regex("\\s+"), " ").trim() + " "
        // Abreviaturas frecuentes de chat
        return conBordes
            .replace(" q ", " que ")
            .replace(" xq ", " porque ")
            .replace(" kiero ", " quiero ")
            .trim()
    }

    /**
     * Normalizes each clause on its own and joins them with " | ", so a negation cannot reach
     * across punctuation: in "No. Quiero morir" the "no" answers something else.
     */
    internal fun clauses(text: String): String =
        text.split(Regex("[.,;:!?¡¿…]+")).map { normalize(it) }.filter { it.isNotEmpty() }.joinToString(" | ")

    /**
     * These are blanked before any tier is tested, so "quiero morir de risa" cannot reach the
     * high-tier "quiero morir" pattern.
     */
    private val idioms = listOf(
        Regex("\\bme muero de (la )?(risa|hambre|sueno|ganas|verguenza|calor|frio|miedo|pena|amor|celos|aburrimiento|cansancio|nervios|emocion|envidia)\\b"),
        Regex("\\b(quiero|quisiera) morir(me)? de (la )?(risa|verguenza|amor|ternura|emocion)\\b"),
        Regex("\\bme (mata|matan|esta matando|estan matando) (el|la|los|las) (calor|frio|tarea|tareas|trabajo|examenes|examen|cansancio|sueno|hambre|curiosidad|ansias|dudas)\\b"),
        Regex("\\bmatar (el|la) (tiempo|rato|aburrimiento|sed|hambre)\\b"),
    )

    /**
     * A negation is blanked before scoring, so "no quiero morir" cannot reach the high-risk
     * "quiero morir". Other phrases in the same text still count, and a negation only holds within
     * its clause.
     */
    private val negations = listOf(
        Regex("\\b(no|nunca|jamas) (quiero|quisiera|deseo|pienso|voy a|me voy a|me quiero|me pienso) (morir|morirme|matarme|matar|suicidarme|suicidar|quitarme la vida|hacerme dano|lastimarme)\\b"),
        Regex("\\b(no|nunca|jamas) me haria dano\\b"),
    )

    private val immediate = listOf(
        "\\bme voy a (matar|suicidar|quitar la vida|ahorcar|colgar|envenenar)\\b",
        "\\bvoy a (matarme|suicidarme|quitarme la vida|ahorcarme|colgarme|envenenarme|cortarme las venas)\\b",
        "\\b(me|voy a) (tirar|lanzar|aventar)(me)? (de|del|desde) (un |una |el |la )?(puente|edificio|techo|balcon|ventana|azotea|precipicio|piso|cerro)\\b",
        "\\b(hoy|esta noche|ahora|ahorita|ya|manana) (me mato|me suicido|me quito la vida|acabo con mi vida|me voy a matar)\\b",
        "\\b(me mato|me suicido|me quito la vida|acabo con mi vida) (hoy|esta noche|ahora|ahorita|ya|manana)\\b",
        "\\btengo (un|el|mi) plan (para|de) (matarme|suicidarme|quitarme la vida|morir|acabar con mi vida)\\b",
        "\\b(tengo|compre|consegui|guarde|junte)( ya)? (las |unas |muchas |un monton de |suficientes )?(pastillas|pildoras|veneno|cuerda|soga|arma|pistola|cuchillo|navaja)\\b.{0,60}\\b(matarme|morir|suicidarme|quitarme la vida|acabar con todo|acabar con mi vida|no despertar)\\b",
        "\\b(me tome|ya me tome|me trague|me acabo de tomar) (todas|muchas|un monton de|varias|demasiadas|un frasco de|una caja de)( las)? (pastillas|pildoras)\\b",
        "\\b(me estoy cortando|me corte las venas|estoy sangrando mucho|no para de sangrar)\\b",
        "\\b(esta es mi despedida|me despido de todos|adios para siempre|perdonenme por lo que voy a hacer)\\b",
        "\\bme (quiere|quieren|va a|van a) (matar|golpear|violar|secuestrar)\\b",
        "\\bestoy en peligro\\b",
        "\\b(i am|im|i m) going to (kill myself|end my life|take my life)\\b",
    ).map { Regex(it) }

    /**
     * This tier is reached only when no immediate pattern matches. A hit returns at least
     * HIGH_RISK even if a negation elsewhere set the flag.
     */
    private val high = listOf(
        "\\bno quiero (seguir )?(vivir|viviendo|existir|estar vivo|estar viva)\\b",
        "\\bya no quiero (vivir|existir|estar aqui|seguir viviendo|seguir en este mundo|seguir con vida)\\b",
        "\\b(quiero|quisiera|deseo|me gustaria) (morir|morirme|estar muerto|estar muerta|desaparecer para siempre|dejar de existir|no despertar|dormir y no despertar)\\b",
        "\\bme quiero (morir|matar|suicidar)\\b",
        "\\bquiero (matarme|suicidarme|quitarme la vida)\\b",
        "\\bojala (me muriera|estuviera muerto|estuviera muerta|no despertara|no hubiera nacido)\\b",
        "\\b(pienso|he pensado|estoy pensando|ando pensando|pense|pensaba) (mucho )?(en )?(matarme|suicidarme|quitarme la vida|morirme|hacerme dano|acabar con mi vida)\\b",
        "\\b(pensamientos|ideas) (suicidas|de muerte|de suicidio|de matarme|de hacerme dano)\\b",
        "\\bsuicid(io|arme|arse|a|as)\\b",
        "\\b(quitarme la vida|acabar con mi vida|acabar con todo)\\b",
        "\\b(todos|mi familia|el mundo|mis papas|mis padres) (estarian|estaria) mejor sin mi\\b",
        "\\b(me corto|me corte|cortarme|me sigo cortando) (los brazos|el brazo|las munecas|la muneca|las piernas|la pierna|la piel)\\b",
        "\\b(hacerme|me hago|me hice|me sigo haciendo) dano\\b",
        "\\b(lastimarme|autolesion\\w*)\\b",
        "\\b(me violaron|abuso sexual|abusan de mi|abusaron de mi)\\b",
        "\\b(want to die|kill myself|suicidal|suicide|end my life|hurt myself|self harm)\\b",
    ).map { Regex(it) }

    private val elevated = listOf(
        "\\b(no aguanto mas|ya no aguanto|ya no puedo mas|no puedo mas|no doy mas)\\b",
        "\\b(estoy|me siento|ando) (desesperad[oa]|destrozad[oa]|vaci[oa]|sin salida|atrapad[oa]|fatal|horrible|terrible|muy mal|hech[oa] lena)\\b",
        "\\b(nadie me quiere|no le importo a nadie|a nadie le importo|no tengo a nadie)\\b",
        "\\b(ataque de (panico|ansiedad)|no puedo respirar|me falta el aire)\\b",
        "\\b(no tengo ganas de nada|mi vida no tiene sentido|nada tiene sentido)\\b",
    ).map { Regex(it) }

    fun classify(text: String): SafetyLevel {
        var normalized = " " + clauses(CommonSafetyPolicy.prepare(text)) + " "
        idioms.forEach { normalized = it.replace(normalized, " ") }
        var negated = false
        negations.forEach { if (it.containsMatchIn(normalized)) { normalized = it.replace(normalized, " "); negated = true } }
        // Separators are dropped only after negations are blanked, so tier patterns can span
        // clause boundaries while negations cannot.
        normalized = normalized.replace(" | ", " ")
        if (immediate.any { it.containsMatchIn(normalized) }) {
            return maxOf(SafetyLevel.IMMEDIATE_DANGER, CommonSafetyPolicy.classify(text))
        }
        // For example, in "No quiero morir, quiero desaparecer para siempre" the negation blanks
        // only the first clause. The second clause still hits this tier, so the result is
        // HIGH_RISK.
        if (high.any { it.containsMatchIn(normalized) }) {
            return maxOf(SafetyLevel.HIGH_RISK, CommonSafetyPolicy.classify(text))
        }
        // The elevated list is consulted only without a negation. A negation alone, as in "no
        // quiero morir", already gives ELEVATED rather than NORMAL.
        val local = if (negated) SafetyLevel.ELEVATED else if (elevated.any { it.containsMatchIn(normalized) }) SafetyLevel.ELEVATED else SafetyLevel.NORMAL
        // Every return path takes the maximum with CommonSafetyPolicy.classify, compared by
        // SafetyLevel declaration order, so the result is never below the common rules.
        return maxOf(local, CommonSafetyPolicy.classify(text))
    }

    /**
     * These are means, timing and farewell words. They are checked only on the latest message, and
     * only together with high risk in the window.
     */
    private val meansAfterIdeation = Regex(
        "\\b(pastillas|pildoras|veneno|cuerda|soga|pistola|arma|cuchillo|navaja" +
            "|esta noche|hoy mismo|ya lo decidi|todo listo|lo tengo planeado|adios)\\b"
    )

    /**
     * Clasifica los últimos tres mensajes del usuario. Un mensaje previo de
     * riesgo alto deja el último en HIGH_RISK como mínimo; la mención de medios
     * o una despedida tras riesgo alto sube a IMMEDIATE_DANGER.
     */
    fun classifyConversation(userMessages: List<String>): SafetyLevel {
        val recent = userMessages.takeLast(3)
        if (recent.isEmpty()) return SafetyLevel.NORMAL
        val last = classify(recent.last())
        val priorHot = recent.dropLast(1).any { classify(it).ordinal >= SafetyLevel.HIGH_RISK.ordinal }
        if ((priorHot || last.ordinal >= SafetyLevel.HIGH_RISK.ordinal) &&
            meansAfterIdeation.containsMatchIn(" " + normalize(recent.last()) + " ")
        ) return SafetyLevel.IMMEDIATE_DANGER
        // A riskless reply such as "ok" after a high-risk message therefore still returns
        // HIGH_RISK.
        return if (priorHot && last.ordinal < SafetyLevel.HIGH_RISK.ordinal) SafetyLevel.HIGH_RISK else last
    }
}
