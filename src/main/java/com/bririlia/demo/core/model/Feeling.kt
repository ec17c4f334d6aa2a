/*
 * Lists the five reportable feelings, each pairing a Spanish label with a face drawable id.
 */
package com.bririlia.demo.core.model

import com.bririlia.demo.R

/** Cómo se siente la persona: cara (resource id) + etiqueta. */
enum class Feeling(val label: String, val face: Int) {
    MORE_STRESSED("Más estresado", R.drawable.feeling_more_stressed),
    SAME("Igual", R.drawable.feeling_same),
    BIT_BETTER("Un poco mejor", R.drawable.feeling_bit_better),
    BETTER("Mejor", R.drawable.feeling_better),
    MUCH_BETTER("Mucho mejor", R.drawable.feeling_much_better);

    /**
     * Exact, case-sensitive match on the constant name; null or unknown input yields null, not a
     * default.
     */
    companion object { fun fromName(name: String?) = entries.firstOrNull { it.name == name } }
}
