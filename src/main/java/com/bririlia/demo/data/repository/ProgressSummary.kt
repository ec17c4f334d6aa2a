package com.bririlia.demo.data.repository

/**
 * Self-progress counters used for encouragement, measured against a gentle goal.
 */
data class ProgressSummary(
    val simulations: Int,
    val socialSimulations: Int,
    val reflections: Int,
    val exercises: Int,
) {
    /** Total completed self-practice activities. */
    val total: Int get() = simulations + socialSimulations + reflections + exercises

    /** Percentage toward the goal, capped at 100. */
    val percent: Int get() = (total * 100 / GOAL).coerceAtMost(100)

    /** Encouragement message chosen by progress toward the goal. */
    val encouragement: String
        get() = when {
            // Checked before the percent branches; otherwise zero activities would give 0% and
            // match the "Vas muy bien" branch.
            total == 0 -> "Tu primer paso puede ser pequeño."
            percent < 50 -> "Vas muy bien, sigue así."
            percent < 100 -> "¡Más de la mitad del camino!"
            else -> "¡Meta alcanzada! Puedes seguir a tu ritmo."
        }

    companion object {
        /**
         * With a goal of 20, 9 activities give 45% (integer division rounds down), and 25 give
         * 125%, which is capped to 100.
         */
        const val GOAL = 20
    }
}
