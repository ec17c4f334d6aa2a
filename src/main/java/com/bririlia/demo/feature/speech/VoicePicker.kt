/*
 * Chooses and labels Spanish text-to-speech voices: rank keeps installed Spanish candidates and
 * orders them, pick takes the first ranked entry or null, and options turns the ranked list into
 * VoiceOption entries numbered within each region label.
 */
package com.bririlia.demo.feature.speech

import android.speech.tts.Voice
import java.util.Locale

internal object VoicePicker {
    /**
     * Countries ranked ahead of Spain; only membership matters, not order within the list.
     */
    private val latinAmerica = listOf("US", "MX", "419", "CO", "AR", "CL", "PE", "NI", "CR", "GT", "HN", "SV", "PA", "VE", "EC", "BO", "PY", "UY", "DO", "PR", "CU")

    data class Candidate(
        val name: String,
        val locale: Locale,
        val needsNetwork: Boolean,
        val installed: Boolean,
        val quality: Int = Voice.QUALITY_NORMAL,
        val latency: Int = Voice.LATENCY_NORMAL
    )

    /**
     * Keys apply in turn: offline before network, then listed countries, Spain, others; higher
     * quality first; lower latency; name breaks remaining ties.
     */
    fun rank(candidates: List<Candidate>): List<Candidate> = candidates
        .filter { it.locale.language == "es" && it.installed }
        .sortedWith(
            compareBy<Candidate>(
                { if (it.needsNetwork) 1 else 0 },
                { if (it.locale.country in latinAmerica) 0 else if (it.locale.country == "ES") 1 else 2 },
                { -it.quality },
                { it.latency },
                { it.name }
            )
        )

    fun pick(candidates: List<Candidate>): Candidate? = rank(candidates).firstOrNull()

    fun options(candidates: List<Candidate>): List<VoiceOption> {
        val seen = mutableMapOf<String, Int>()
        return rank(candidates).map { candidate ->
            val label = regionLabel(candidate.locale)
            // Counts voices per label in ranked order, so two Mexican voices become voz 1 and voz
            // 2.
            val occurrence = (seen[label] ?: 0) + 1
            seen[label] = occurrence
            val quality = when {
                candidate.quality >= Voice.QUALITY_VERY_HIGH -> "calidad muy alta"
                candidate.quality >= Voice.QUALITY_HIGH -> "calidad alta"
                else -> null
            }
            VoiceOption(
                candidate.name,
                listOfNotNull(label + " · voz " + occurrence, quality, if (candidate.needsNetwork) "usa internet" else null).joinToString(" · "),
                candidate.needsNetwork
            )
        }
    }

    /**
     * Unlisted countries fall back to the country name shown in Spanish; an empty country gives
     * plain Español.
     */
    fun regionLabel(locale: Locale): String = when (locale.country) {
        "US" -> "Español latino (EE. UU.)"
        "MX" -> "Español de México"
        "419" -> "Español latinoamericano"
        "ES" -> "Español de España"
        "" -> "Español"
        else -> "Español (${locale.getDisplayCountry(Locale.forLanguageTag("es"))})"
    }
}
