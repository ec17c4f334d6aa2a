package com.bririlia.demo.core.model

import com.bririlia.demo.R

/** Estado de ánimo del diario: cara (resource id) + etiqueta. */
enum class Mood(val label: String, val face: Int) {
    /**
     * tag removes a trailing "/a", so "Tranquilo/a" becomes "Tranquilo" and "Feliz" stays
     * unchanged.
     */
    CALM("Tranquilo/a", R.drawable.mood_calm),
    HAPPY("Feliz", R.drawable.mood_happy),
    ANXIOUS("Ansioso/a", R.drawable.mood_anxious),
    SAD("Triste", R.drawable.mood_sad),
    ANGRY("Enojado/a", R.drawable.mood_angry),
    TIRED("Cansado/a", R.drawable.mood_tired);

    /** Etiqueta corta, sin el sufijo de género. */
    val tag get() = label.removeSuffix("/a")

    /**
     * Matches the exact constant name. A null or unknown name gives null rather than a default.
     */
    companion object { fun fromName(name: String?) = entries.firstOrNull { it.name == name } }
}
