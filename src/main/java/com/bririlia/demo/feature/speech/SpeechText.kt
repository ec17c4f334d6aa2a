package com.bririlia.demo.feature.speech

/** Pure TTS text preparation (side-effect free). */
object SpeechText {
    /**
     * Variation selectors and zero-width joiners are removed too, so no fragment of a composed
     * emoji is left behind.
     */
    private val EMOJI = Regex("[\\p{So}\\p{Cs}\\uFE0F\\u200D]")
    private val MARKUP = Regex("[*_#`~|>]+")
    /**
     * Whitespace must follow the marker, so "-5" or "1.5 mg" at the start of a line is kept.
     */
    private val BULLET = Regex("(?m)^\\s*(?:[-•·]|\\d+[.)])\\s+")
    /**
     * Newlines are excluded, so the line breaks that paragraphs() splits on survive.
     */
    private val SPACES = Regex("[ \\t]+")

    private val BRAND = Regex("\\bNeuroIA\\b")

    // "8-10", "8 - 10" → "8 a 10"; three-or-more components → a pause list.
    private val NUMBER_DASHES = Regex("\\b\\d+(?:\\s?[-–]\\s?\\d+)+\\b")

    // "nombre.apellido@dominio.com" → "nombre punto apellido arroba dominio punto com".
    private val EMAIL = Regex("\\b([\\w.+-]+)@([\\w-]+(?:\\.[\\w-]+)+)\\b")

    // Abbreviations expanded so the engine reads them as words.
    private val ABBREVIATIONS = listOf(
        Regex("\\bp\\.\\s?ej\\.", RegexOption.IGNORE_CASE) to "por ejemplo",
        Regex("\\betc\\.", RegexOption.IGNORE_CASE) to "etcétera",
        Regex("\\baprox\\.", RegexOption.IGNORE_CASE) to "aproximadamente",
        Regex("\\by/o\\b", RegexOption.IGNORE_CASE) to "y o",
    )

    /** Gap between spoken paragraphs. */
    const val PARAGRAPH_PAUSE_MS = 350L

    /** Speakable chunks: one per line of the cleaned text, blank or symbol-only
     *  lines dropped, each terminated so the engine emits a sentence-final pause. */
    fun paragraphs(text: String): List<String> =
        spoken(text).split(Regex("\\n\\s*\\n|\\n"))
            .map { it.replace(SPACES, " ").trim() }
            .filter { it.any(Char::isLetterOrDigit) }
            .map { if (it.last() in ".!?…:;") it else "$it." }

    /** Full cleanup for speech synthesis: markup that reads badly (emoji,
     *  markdown, bullets) is dropped, and brand, e-mail, number and
     *  abbreviation readings are fixed. */
    fun spoken(text: String): String {
        var step = text.replace(BULLET, "")
        step = step.replace(EMOJI, "")
        // Runs before MARKUP, which would turn a "_" inside an address into a space and break the
        // match.
        step = step.replace(EMAIL) { m ->
            "${m.groupValues[1].replace(".", " punto ")} arroba " +
                    m.groupValues[2].replace(".", " punto ")
        }
        // A space rather than nothing keeps "a|b" from fusing into one word.
        step = step.replace(MARKUP, " ")
        step = step.replace(BRAND, "Neuro IA")
        step = step.replace(NUMBER_DASHES) { m ->
            val parts = m.value.split(Regex("\\s?[-–]\\s?"))
            if (parts.size == 2) "${parts[0]} a ${parts[1]}" else parts.joinToString(", ")
        }
        ABBREVIATIONS.forEach { (pattern, replacement) -> step = step.replace(pattern, replacement) }
        return step
    }
}
