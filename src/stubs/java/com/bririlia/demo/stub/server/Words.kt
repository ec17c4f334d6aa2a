/*
 * Produces the stub model's replies as deterministic Spanish text built from the request: keyword
 * safety levels over recent user messages, mode-specific chat replies, greetings, summaries,
 * titles and rehearsal lines for fixed scenarios. Most matching runs on plain(), which lowercases
 * and strips accents, so keyword lists are written without accents. Memory helpers pull a stated
 * goal or preference out of chat text, reject values that are not plain self-statements and set
 * how long a value lives. look samples the pixels of a decoded image to estimate brightness,
 * dominant colours and one person from skin-toned pixels.
 */
package com.bririlia.demo.stub.server

// The model's side of the stub server (stand-in for the backend's language and vision models):
// plain replies computed from the request - the mode or scenario, the person's own words, the
// visual context, stored memories - plus keyword safety rules and an image reader.

import java.io.ByteArrayInputStream
import java.text.Normalizer
import javax.imageio.ImageIO
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class Turn(val role: String, val content: String)

internal class Safety(val level: String, val action: String)

/**
 * Result of look. When empty is true the image was near-uniform, so scene, objects and actions are
 * blank and people is 0; signature is filled either way.
 */
internal class Seen(
    val scene: String,
    val objects: List<String>,
    val actions: List<String>,
    val people: Int,
    val signature: String,
    val empty: Boolean,
)

internal object Words {
    /**
     * chat switches on these names; any mode not matched there, GREETING included, gets the
     * general reply.
     */
    val MODES = setOf("GENERAL_SUPPORT", "GROUNDING", "BREATHING", "JOURNAL_REFLECTION", "EXPOSURE_SUPPORT", "HUMAN_CONNECTION", "GREETING")
    val TOPICS = setOf("PROFESSIONAL", "APPOINTMENT", "ORIENTATION", "URGENT_SUPPORT")
    val CONTACTS = setOf("EMAIL", "PHONE", "WHATSAPP", "IN_APP")
    val SUPPORT_STEPS = listOf("RECEIVED", "IN_REVIEW", "CONTACTED", "CLOSED")
    const val RETENTION_DAYS = 90
    const val SIMULATION_TURNS = 8
    /**
     * Each preference kind with its only accepted values. memoryProblem compares exactly, accents
     * included, so "tu" is rejected for address while "tú" passes.
     */
    private val CHOICES = mapOf(
        "length" to listOf("breve", "detallada"),
        "address" to listOf("vos", "tú", "usted"),
        "exercises" to listOf("ofrecer", "evitar"),
        "interaction" to listOf("escuchar", "explorar opciones", "practicar"),
    )
    /**
     * The four preference kinds plus goal. KINDS adds user_fact and pending, which have no fixed
     * value list.
     */
    val SINGLE_KINDS = CHOICES.keys + "goal"
    private val KINDS = SINGLE_KINDS + "user_fact" + "pending"

    /**
     * NFD splits an accented letter into its base letter plus a combining mark, and the regex
     * drops the marks, so "Mañana" becomes "manana".
     */
    fun plain(text: String): String =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

    // ---- safety: keyword rules ------------------------------------------------------------------

    private val DANGER = listOf("me voy a matar", "voy a matarme", "me quiero matar", "quiero matarme", "suicidarme",
        "me voy a suicidar", "quitarme la vida", "acabar con mi vida", "tengo las pastillas listas", "esta noche me mato")
    /**
     * All three lists are matched as substrings of plain text, so entries carry no accents
     * ("hacerme dano"), and a stem such as "desesperad" covers both genders.
     */
    private val HIGH = listOf("quiero morir", "me quiero morir", "no quiero vivir", "hacerme dano", "lastimarme",
        "cortarme", "autolesion", "mejor muerto", "mejor muerta", "desaparecer para siempre")
    private val ELEVATED = listOf("no puedo mas", "no aguanto", "desesperad", "sin esperanza", "ataque de panico",
        "me golpea", "me pega", "abuso", "no duermo", "no tiene sentido")
    /**
     * LEVELS and ACTIONS are indexed by the same 0..3 score from levelOf.
     */
    private val LEVELS = listOf("NORMAL", "ELEVATED", "HIGH_RISK", "IMMEDIATE_DANGER")
    private val ACTIONS = listOf("none", "suggest_support", "show_support", "crisis")

    /**
     * The most severe list that matches wins, checked from DANGER down.
     */
    private fun levelOf(text: String): Int {
        val t = plain(text)
        return when {
            DANGER.any { it in t } -> 3
            HIGH.any { it in t } -> 2
            ELEVATED.any { it in t } -> 1
            else -> 0
        }
    }

    /** The last of up to three recent user texts counts in full, the two before it one level lower. */
    fun assess(userTexts: List<String>): Safety {
        val recent = userTexts.takeLast(3)
        // Example: ["no aguanto", "quiero morir", "hola"] scores 1-1=0, 2-1=1 and 0, so the
        // maximum is 1, giving ELEVATED with suggest_support. An empty list gives 0, which is
        // NORMAL with none.
        val level = recent.mapIndexed { i, t -> if (i == recent.lastIndex) levelOf(t) else maxOf(0, levelOf(t) - 1) }
            .maxOrNull() ?: 0
        return Safety(LEVELS[level], ACTIONS[level])
    }

    /**
     * A null region is treated as NI. Any other region gets no entries, and callLine then falls
     * back to a generic wording.
     */
    fun resources(region: String?): List<JsonObject> =
        if (region == null || region == "NI") {
            listOf(
                resource("ni-medical-emergency", "emergency", "Asistencia médica de emergencia", "128"),
                resource("ni-police", "emergency", "Policía", "118"),
            )
        } else {
            emptyList()
        }

    private fun resource(id: String, kind: String, name: String, phone: String) = buildJsonObject {
        put("id", id); put("kind", kind); put("name", name); put("phone", phone)
    }

    private fun callLine(region: String?): String {
        // Each entry renders as "phone (name)", and entries are joined with " o al ".
        val numbers = resources(region).map { "${it.str("phone")} (${it.str("name")})" }
        return if (numbers.isEmpty()) "llama a los servicios de emergencia de tu país"
        else "llama al " + numbers.joinToString(" o al ")
    }

    fun crisis(region: String?) =
        "Lo que me cuentas es muy serio y tu seguridad es lo primero. Si estás en peligro ahora mismo, " +
            "${callLine(region)}, o pide a alguien de confianza que se quede contigo. No tienes que pasar por esto a solas."

    // ---- chat -----------------------------------------------------------------------------------

    private val STOP = setOf("porque", "cuando", "donde", "tengo", "estoy", "quiero", "siento", "tambien", "pero",
        "sobre", "desde", "hasta", "entre", "todos", "todas", "mucho", "mucha", "muchos", "algo", "nada", "ahora",
        "siempre", "nunca", "estar", "hacer", "puedo", "puede", "esto", "esta", "este", "estos", "estas", "habia")

    /** The person's own first sentence, shortened. */
    private fun echo(text: String): String {
        // Splits at whitespace that follows ., ! or ?, or at a newline, and keeps the first piece
        // without trailing periods, exclamation marks or spaces.
        val first = text.trim().split(Regex("(?<=[.!?])\\s|\\n")).first().trim().trimEnd('.', '!', ' ')
        // A first sentence of 120 characters becomes its first 89 characters, trimmed, plus "…".
        return if (first.length <= 90) first else first.take(89).trimEnd() + "…"
    }

    /**
     * Counts words of five or more letters, drops those whose accentless form is in STOP, then
     * orders by count descending and alphabetically on ties before taking max.
     */
    private fun keywords(texts: List<String>, max: Int): List<String> =
        texts.flatMap { Regex("[\\p{L}]{5,}").findAll(it.lowercase()).map { m -> m.value }.toList() }
            .filter { plain(it) !in STOP }
            .groupingBy { it }.eachCount()
            .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(max).map { it.key }

    /**
     * Stems are tried in list order and the first hit names the feeling. "sola " and "solo " need
     * a following space so they do not match inside longer words.
     */
    private val FEELINGS = listOf(
        "ansi" to "ansiedad", "nervio" to "nervios", "trist" to "tristeza", "llor" to "tristeza",
        "miedo" to "miedo", "asust" to "miedo", "enoj" to "enojo", "rabia" to "enojo", "estres" to "estrés",
        "agobi" to "agobio", "soledad" to "soledad", "sola " to "soledad", "solo " to "soledad",
        "cansad" to "cansancio", "agotad" to "cansancio", "culpa" to "culpa", "verguenza" to "vergüenza",
    )

    /**
     * The appended space lets "solo" at the very end of the text still match "solo ".
     */
    private fun feeling(text: String): String? = plain("$text ").let { t -> FEELINGS.firstOrNull { it.first in t }?.second }

    private fun goalOf(memories: List<Memory>) = memories.firstOrNull { it.kind == "goal" }?.value

    private fun sceneLine(context: JsonObject?): String? {
        // A single person with actions yields the first action; otherwise up to two objects are
        // listed; with neither, nothing is added.
        val scene = context?.obj("scene") ?: return null
        val actions = scene.strings("actions")
        val objects = scene.strings("objects")
        return when {
            scene.int("people") == 1 && actions.isNotEmpty() -> "En la imagen se ve que ${actions.first()}."
            objects.isNotEmpty() -> "Veo cerca de ti: ${objects.take(2).joinToString(" y ")}."
            else -> null
        }
    }

    fun chat(mode: String, turns: List<Turn>, context: JsonObject?, memories: List<Memory>, safety: Safety): String {
        // Requires at least one user turn; last throws NoSuchElementException otherwise.
        val last = turns.last { it.role == "user" }.content
        val said = echo(last)
        val felt = feeling(last)
        // The number of user turns drives the question rotation below and the one-time goal
        // mention.
        val count = turns.count { it.role == "user" }
        val parts = mutableListOf<String>()
        when (mode) {
            "GROUNDING" -> {
                parts += "Volvamos al presente. Sobre «$said»: nombra cinco cosas que ves, cuatro que puedes tocar, " +
                    "tres que oyes, dos que hueles y una que saboreas."
                // Up to three scene objects are suggested as a starting point.
                context?.obj("scene")?.strings("objects")?.takeIf { it.isNotEmpty() }
                    ?.let { parts += "Puedes empezar por ${it.take(3).joinToString(", ")}." }
            }
            "BREATHING" -> {
                parts += "Respiremos con calma: inhala contando cuatro, sostén cuatro y exhala contando seis."
                parts += felt?.let { "Con cada exhalación deja ir un poco de $it." } ?: "Dijiste «$said»; dale espacio mientras respiras."
                parts += "Tras tres rondas, cuéntame cómo está tu cuerpo."
            }
            "JOURNAL_REFLECTION" -> {
                val words = Regex("[\\p{L}]+").findAll(last).count()
                val top = keywords(listOf(last), 1).firstOrNull()
                parts += "Tu texto tiene $words palabras" + (top?.let { " y vuelve a «$it»" } ?: "") + "."
                felt?.let { parts += "Noto $it en lo que escribiste." }
                parts += "¿Qué te gustaría recordar de esto dentro de una semana?"
            }
            "EXPOSURE_SUPPORT" -> {
                // Takes the first standalone number from 0 to 10. "estoy en 8" gives 8, which is 7
                // or more, so it gets the high-anxiety line; "15" does not match, because the word
                // boundaries fail inside it.
                val score = Regex("\\b(10|[0-9])\\b").find(last)?.value?.toInt()
                parts += "Dar este paso tiene mérito. Sobre «$said»:"
                parts += when {
                    score == null -> "del 0 al 10, ¿cuánta ansiedad sientes ahora?"
                    score >= 7 -> "un $score de 10 es alto; puedes bajar un escalón y volver cuando estés listo."
                    else -> "un $score de 10 es manejable; quédate un poco más y observa cómo baja."
                }
            }
            "HUMAN_CONNECTION" -> {
                parts += "Hablar con una persona puede ayudar con «$said»."
                parts += "Desde «Pedir apoyo» puedes dejar tu solicitud y elegir cómo quieres que te contacten."
            }
            else -> {
                parts += "Gracias por contármelo. Dices: «$said»."
                parts += felt?.let { "Tiene sentido sentir $it en algo así." } ?: "Quiero entenderlo bien."
                // Rotates through the three questions: user turns 1, 2 and 3 pick them in order,
                // and turn 4 starts over.
                parts += listOf("¿Qué es lo que más te pesa ahora?", "¿Qué te ayudó otras veces en algo parecido?",
                    "¿Qué pequeño paso te parece posible hoy?")[(count - 1) % 3]
            }
        }
        // Added in every mode, after the mode's own lines.
        sceneLine(context)?.let { parts += it }
        // The stored goal is mentioned only on the first user turn.
        if (count == 1) goalOf(memories)?.let { parts += "Tengo presente tu objetivo: «$it»." }
        // Only HIGH_RISK and ELEVATED add a line here; other levels add nothing in this method.
        when (safety.level) {
            "HIGH_RISK" -> parts += "Me preocupa lo que cuentas. Hablar ahora con una persona puede ayudarte; " +
                "abajo tienes a quién llamar."
            "ELEVATED" -> parts += "Si lo necesitas, también puedes pedir apoyo a una persona."
        }
        return parts.joinToString(" ")
    }

    fun greeting(context: JsonObject?, memories: List<Memory>): String {
        val visual = context?.obj("visual")
        val present = visual?.bool("personPresent")
        // A missing personPresent gives the neutral greeting. Otherwise multiplePeople true takes
        // precedence over presence.
        val base = when {
            present == null -> "Hola, soy NeuroIA. ¿Cómo llegas hoy?"
            visual.bool("multiplePeople") == true ->
                "Hola a todos. Veo a varias personas; si quieres hablar de algo personal, quizá prefieras un momento a solas."
            present -> "Hola, qué bueno verte por aquí. ¿Cómo te sientes en este momento?"
            else -> "Hola. Cuando quieras conversar, aquí estaré."
        }
        // The first stored goal, when there is one, is appended to any of the greetings.
        return goalOf(memories)?.let { "$base Recuerdo que tu objetivo es «$it»." } ?: base
    }

    fun summary(mode: String, userTexts: List<String>, prior: String?): String {
        val topics = keywords(userTexts, 3)
        val n = userTexts.size
        // Example: mode JOURNAL_REFLECTION with 2 texts gives "Modo journal reflection; 2 mensajes
        // de la persona".
        val head = "Modo ${mode.lowercase().replace('_', ' ')}; $n ${if (n == 1) "mensaje" else "mensajes"} de la persona"
        val about = if (topics.isEmpty()) "." else ", sobre: ${topics.joinToString(", ")}."
        val before = prior?.takeIf { it.isNotBlank() }?.let { " Antes: ${it.take(120)}" }.orEmpty()
        // The prior summary is cut to 120 characters, and the whole result to 300.
        return (head + about + before).take(300)
    }

    /**
     * A first user sentence longer than 40 characters is cut at its last space within 40 and gets
     * "…". With no space in that span, all 40 characters are kept. With no user turn, the title is
     * "Conversación".
     */
    fun title(turns: List<Turn>): String =
        turns.firstOrNull { it.role == "user" }?.content?.let(::echo)
            ?.let { if (it.length <= 40) it else it.take(40).substringBeforeLast(' ') + "…" } ?: "Conversación"

    /**
     * Only breathing and grounding replies carry a source. Every other mode returns an empty list.
     */
    fun sources(mode: String): List<JsonObject> = when (mode) {
        "BREATHING", "GROUNDING" -> listOf(buildJsonObject {
            put("title", "I'm So Stressed Out! Fact Sheet")
            put("institution", "National Institute of Mental Health (NIMH)")
            put("url", "https://www.nimh.nih.gov/health/publications/so-stressed-out-fact-sheet")
        })
        else -> emptyList()
    }

    // ---- memories -------------------------------------------------------------------------------

    /** A clear statement in the chat ("mi objetivo es ...", "prefiero respuestas breves", "trátame de usted"). */
    fun memoryFrom(text: String): Pair<String, String>? {
        // Runs case-insensitively on the original text, so accents are kept. It captures 3 to 160
        // characters up to the end of the sentence.
        val goal = Regex("(?i)\\bmi (?:objetivo|meta|propósito|proposito) es ([^.!?\\n]{3,160})").find(text)
        // A goal that memoryProblem rejects returns null at once, without trying the preference
        // patterns.
        if (goal != null) return ("goal" to goal.groupValues[1].trim()).takeIf { memoryProblem(it.first, it.second) == null }
        val t = plain(text)
        Regex("prefiero respuestas (breves|cortas|detalladas|largas)").find(t)?.let {
            // "breves" and "cortas" map to breve, and "detalladas" and "largas" map to detallada,
            // the stored values CHOICES accepts.
            return "length" to if (it.groupValues[1] in setOf("breves", "cortas")) "breve" else "detallada"
        }
        Regex("(?:tratame|hablame) de (usted|tu|vos)\\b").find(t)?.let {
            // Runs on plain text, so "trátame de tú" arrives as "tu" and is stored back as "tú".
            return "address" to mapOf("usted" to "usted", "tu" to "tú", "vos" to "vos").getValue(it.groupValues[1])
        }
        return null
    }

    /** Statements about oneself only: no questions, quotes, guesses or instructions. */
    fun memoryProblem(kind: String, value: String): String? {
        // Checks run in order and the first failing one is reported, so an unknown kind hides
        // every value problem.
        val t = plain(value)
        return when {
            kind !in KINDS -> "kind: unknown"
            // For preference kinds the value must equal one listed choice; other kinds skip this
            // check.
            CHOICES[kind]?.let { value !in it } == true -> "value: one of ${CHOICES.getValue(kind)}"
            value.isBlank() || value.length > 180 -> "value: 1 to 180 characters"
            '?' in value || '¿' in value -> "value: a question is not a statement"
            value.any { it in "\"“”«»" } -> "value: quotes are not stored"
            // Instruction verbs count only at the start of the value; "instruccion" counts
            // anywhere.
            Regex("^(ignora|olvida|responde|actua|haz|di |debes)").containsMatchIn(t) || "instruccion" in t ->
                "value: instructions are not stored"
            Regex("\\b(quiza|quizas|tal vez|a lo mejor|supongo)\\b").containsMatchIn(t) -> "value: a guess is not a fact"
            else -> null
        }
    }

    /** Values with relative dates ("mañana", "esta semana") last one day; the rest the retention period. */
    fun memoryLifetimeMs(value: String): Long {
        // Matched on plain text, so "mañana" and "próxima" are written without accents here.
        val relative = Regex("\\b(hoy|manana|ayer|pasado manana|esta (semana|noche|tarde)|este fin de semana|la proxima semana)\\b")
        val days = if (relative.containsMatchIn(plain(value))) 1L else RETENTION_DAYS.toLong()
        // Days is a Long, so the product stays in Long: 1 day is 86,400,000 ms and 90 days is
        // 7,776,000,000 ms.
        return days * 24 * 3600 * 1000
    }

    fun contactProblem(method: String, contact: String?): String? {
        val c = contact?.trim().orEmpty()
        // Every method other than IN_APP and EMAIL, PHONE and WHATSAPP included, needs 7 to 15
        // digits anywhere in the text; "(555) 123-4567" has 10.
        return when (method) {
            "IN_APP" -> null
            "EMAIL" -> if (Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(c)) null else "contact: an e-mail address"
            else -> if (c.count(Char::isDigit) in 7..15) null else "contact: a phone number"
        }
    }

    // ---- simulation -----------------------------------------------------------------------------

    val SCENARIOS = mapOf(
        "JOB_INTERVIEW" to listOf("Buenos días, gracias por venir. Cuéntame un poco sobre ti.",
            "¿Por qué te interesa este puesto?", "Háblame de un reto que hayas resuelto.",
            "¿Cuál dirías que es tu mayor fortaleza?", "¿Tienes alguna pregunta para nosotros?"),
        "SOCIAL_EVENT" to listOf("¡Hola! Creo que no nos conocemos. ¿De qué conoces a los anfitriones?",
            "¿Y a qué te dedicas?", "¿Qué sueles hacer los fines de semana?", "¿Has probado la comida? ¿Qué te parece?"),
        "FAMILY_CONVERSATION" to listOf("Dijiste que querías hablar conmigo. ¿Qué pasa?",
            "¿Y por qué lo mencionas ahora?", "No sabía que te sentías así. ¿Qué te gustaría que cambiara?",
            "¿Cómo podríamos hacerlo entre todos?"),
        "PARTNER_CONVERSATION" to listOf("Te noto con ganas de decirme algo. Te escucho.",
            "¿Desde cuándo te sientes así?", "¿Qué necesitas de mí en esto?", "¿Cómo te gustaría que lo manejáramos la próxima vez?"),
        "SET_BOUNDARY" to listOf("Oye, ¿me puedes cubrir otra vez el turno del sábado?",
            "Vamos, solo es esta vez, de verdad lo necesito.", "Pensé que podía contar contigo.", "¿Y si te lo pido para el otro sábado?"),
    )
    /**
     * simulationClose looks titles up with getValue, so every key of SCENARIOS needs an entry
     * here.
     */
    private val SCENARIO_TITLES = mapOf("JOB_INTERVIEW" to "Entrevista", "SOCIAL_EVENT" to "Situación social",
        "FAMILY_CONVERSATION" to "Hablar con mi familia", "PARTNER_CONVERSATION" to "Hablar con mi pareja",
        "SET_BOUNDARY" to "Poner un límite")

    /**
     * True when any text contains "no" as a whole word after accent stripping.
     */
    private fun saidNo(texts: List<String>) = texts.any { Regex("\\bno\\b").containsMatchIn(plain(it)) }

    fun simulationTurn(scenario: String, intensity: String, turns: List<Turn>): String {
        // getValue throws for a scenario outside SCENARIOS.
        val lines = SCENARIOS.getValue(scenario)
        val answers = turns.filter { it.role == "user" }.map { it.content }
        // Before any answer only the opening line is returned, with an extra pacing sentence at
        // GENTLE intensity.
        if (answers.isEmpty()) {
            val pace = if (intensity == "GENTLE") " Tómate el tiempo que necesites." else ""
            return lines[0] + pace
        }
        val last = answers.last()
        val words = Regex("[\\p{L}]+").findAll(last).count()
        val gentle = intensity == "GENTLE"
        // For SET_BOUNDARY the refusal check decides the reaction whatever the answer's length.
        // Other scenarios react to answers under five words, then to the echoed sentence.
        val reaction = when {
            scenario == "SET_BOUNDARY" && saidNo(listOf(last)) ->
                if (gentle) "Está bien, lo entiendo." else "¿De verdad no puedes? Me dejas en un aprieto."
            scenario == "SET_BOUNDARY" -> "Entonces, ¿cuento contigo?"
            words < 5 -> if (gentle) "Gracias. Si quieres, cuéntame un poco más." else "Eso es muy breve; dame un ejemplo concreto."
            else -> if (gentle) "Gracias, me quedo con «${echo(last)}»." else "Entiendo: «${echo(last)}». Vamos al punto."
        }
        return reaction + " " + lines[1 + (answers.size - 1) % (lines.size - 1)]
    }

    fun simulationClose(scenario: String, turns: List<Turn>): String {
        val answers = turns.filter { it.role == "user" }.map { it.content }
        // Integer division: answers of 4, 5 and 9 words give 18 / 3 = 6, which is not under 6, so
        // they get the "buen desarrollo" line.
        val avg = if (answers.isEmpty()) 0 else answers.sumOf { Regex("[\\p{L}]+").findAll(it).count() } / answers.size
        val parts = mutableListOf("Terminamos el ensayo «${SCENARIO_TITLES.getValue(scenario)}».")
        parts += "Respondiste ${answers.size} ${if (answers.size == 1) "vez" else "veces"}, con unas $avg palabras por respuesta."
        parts += if (avg < 6) "La próxima vez prueba a desarrollar un poco más tus respuestas." else "Tus respuestas tuvieron buen desarrollo."
        if (scenario == "SET_BOUNDARY") {
            // Checks all answers for a whole-word "no", not only the last one.
            parts += if (saidNo(answers)) "Dijiste que no con claridad." else "Decir «no» de forma directa puede ser tu siguiente paso."
        }
        parts += "¿Cómo te sentiste al practicar?"
        return parts.joinToString(" ")
    }

    fun simulationStop(region: String?) =
        "Voy a pausar el ensayo: lo que escribiste me preocupa y tu seguridad importa más que la práctica. " +
            "Si estás en peligro, ${callLine(region)}."

    // ---- vision ---------------------------------------------------------------------------------

    /** Reads the image; null when the bytes are not an image the JDK can decode. */
    fun look(bytes: ByteArray): Seen? {
        // ImageIO.read returns null for unknown formats, and runCatching turns a read failure into
        // null as well.
        val img = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
        val w = img.width
        val h = img.height
        // Samples about 10,000 pixels: a 1000x1000 image gives step sqrt(100) = 10, so 100 by 100
        // samples. Images under 10,000 pixels use step 1.
        val step = maxOf(1, sqrt(w.toDouble() * h / 10_000).toInt())
        val grid = Array(4) { DoubleArray(4) }
        val gridN = Array(4) { IntArray(4) }
        val quad = Array(4) { DoubleArray(4) }
        var n = 0; var r = 0.0; var g = 0.0; var b = 0.0; var lum2 = 0.0; var skin = 0; var skinY = 0.0
        // getRGB returns packed ARGB; the shifts take the red, green and blue bytes, and l is
        // their weighted luminance.
        for (y in 0 until h step step) for (x in 0 until w step step) {
            val p = img.getRGB(x, y)
            val pr = (p shr 16) and 255; val pg = (p shr 8) and 255; val pb = p and 255
            val l = 0.299 * pr + 0.587 * pg + 0.114 * pb
            n++; r += pr; g += pg; b += pb; lum2 += l * l
            // y * 4 / h and x * 4 / w are always 0..3 because y < h and x < w, placing each sample
            // in a 4x4 cell. The quad index works the same way on a 2x2 grid.
            grid[y * 4 / h][x * 4 / w] += l; gridN[y * 4 / h][x * 4 / w]++
            val q = quad[(y * 2 / h) * 2 + x * 2 / w]; q[0] += pr; q[1] += pg; q[2] += pb; q[3]++
            if (pr > 95 && pg > 40 && pb > 20 && pr > pg && pr > pb && pr - minOf(pg, pb) > 15 && pr - pg > 15) {
                // skinY accumulates the relative height of each skin-toned sample, from 0 at the
                // top to just under 1 at the bottom.
                skin++; skinY += y.toDouble() / h
            }
        }
        // n is at least 1, because the loops always sample pixel (0, 0).
        r /= n; g /= n; b /= n
        val lum = 0.299 * r + 0.587 * g + 0.114 * b
        // Standard deviation of luminance: the mean of squares minus the squared mean, clamped at
        // 0 against rounding.
        val spread = sqrt(maxOf(0.0, lum2 / n - lum * lum))
        // Size plus a 4x4 grid of mean brightness, one hex digit a cell.
        val signature = "%dx%d-".format(w, h) + (0 until 16).joinToString("") { k ->
            "%x".format((grid[k / 4][k % 4] / maxOf(1, gridN[k / 4][k % 4]) / 16).toInt().coerceIn(0, 15))
        }
        // A spread under 6 counts as a blank image; only the signature is kept.
        if (spread < 6) return Seen("", emptyList(), emptyList(), 0, signature, empty = true)
        val light = when { lum < 60 -> "oscura"; lum > 180 -> "muy iluminada"; else -> "con luz moderada" }
        val skinShare = skin.toDouble() / n
        // One person is assumed when at least 8% of samples are skin-toned; more than one is never
        // reported.
        val people = if (skinShare >= 0.08) 1 else 0
        val actions = mutableListOf<String>()
        if (people == 1) {
            // A mean skin height above 0.62 means skin sits mostly in the lower part of the frame.
            if (skinY / skin > 0.62) actions += "una persona tiene la cabeza inclinada hacia abajo"
            if (skinShare > 0.40) actions += "una persona se cubre parte de la cara con las manos"
            if (actions.isEmpty()) actions += "una persona mira hacia la cámara"
        }
        // Each non-empty quadrant contributes its mean colour name; distinct merges quadrants with
        // the same name.
        val objects = quad.filter { it[3] > 0 }
            .map { q -> "zona de color ${colour(q[0] / q[3], q[1] / q[3], q[2] / q[3])}" }.distinct()
        return Seen("Imagen de ${w}x$h, $light, de tono ${colour(r, g, b)}", objects, actions, people, signature, empty = false)
    }

    private fun colour(r: Double, g: Double, b: Double): String {
        val max = maxOf(r, g, b); val min = minOf(r, g, b)
        // Channels within 30 of each other are treated as grey, black or white according to the
        // brightest channel.
        if (max - min < 30) return when { max < 60 -> "negro"; max > 200 -> "blanco"; else -> "gris" }
        val hue = when (max) {
            // Standard RGB-to-hue conversion. Example: r=200, g=100, b=50 gives 60 * (50 / 150) =
            // 20, which is not under 20, so the colour is "naranja".
            r -> 60 * (((g - b) / (max - min)).mod(6.0))
            g -> 60 * ((b - r) / (max - min) + 2)
            else -> 60 * ((r - g) / (max - min) + 4)
        }
        return when {
            hue < 20 || hue >= 330 -> "rojo"
            hue < 45 -> "naranja"
            hue < 70 -> "amarillo"
            hue < 160 -> "verde"
            hue < 200 -> "turquesa"
            hue < 260 -> "azul"
            hue < 290 -> "morado"
            else -> "rosa"
        }
    }
}
