package com.bririlia.demo.feature.camera

/**
 * Máquina de estados del arranque con cámara.
 *
 * Decide cuándo LLEGÓ la persona, cuándo se FUE y si VOLVIÓ.
 *
 * Reglas que sostiene:
 *  - La llegada exige [presentAfterMs] de detección continuada y la ausencia [awayAfterMs] sin detección.
 *  - El saludo al RETORNAR exige [returnAfterMs] de ausencia y [greetingGapMs] desde el último saludo,
 *    para no saludar en círculos.
 *  - El reloj se inyecta.
 */
class PresenceTracker(
    private val clock: () -> Long,
    private val presentAfterMs: Long = 1_200L,
    private val awayAfterMs: Long = 10_000L,
    private val returnAfterMs: Long = 60_000L,
    private val greetingGapMs: Long = 5L * 60_000L,
) {
    enum class State { SEARCHING, PRESENT, AWAY }

    sealed interface Event {
        /** Primera presencia de la sesión. */
        data class Arrived(val multiplePeople: Boolean) : Event

        /** Volvió tras [returnAfterMs] ausente y lleva [greetingGapMs] sin saludar: saluda de nuevo. */
        data class Returned(val multiplePeople: Boolean, val awayMs: Long) : Event

        /** Volvió tras una ausencia corta o con un saludo reciente. */
        data object BackQuietly : Event

        /** Se fue: lleva [awayAfterMs] sin detectarse. */
        data object Left : Event
    }

    var state: State = State.SEARCHING
        private set

    private var arrived = false
    private var seenSince: Long? = null
    private var missingSince: Long? = null
    private var awaySince: Long? = null
    /**
     * Read only after the first arrival has set it.
     */
    private var lastGreetingAt = 0L
    private var multipleInStreak = false

    /** Procesa una lectura del fotograma y devuelve el evento que provoca, o null. */
    fun offer(result: PresenceResult): Event? {
        val now = clock()
        return if (!result.personPresent) {
            // A single missing frame restarts the presence streak.
            seenSince = null
            // The absence timer starts at the first missing frame and becomes awaySince, so time
            // away includes awayAfterMs.
            val since = missingSince ?: now.also { missingSince = it }
            // Left is emitted only from PRESENT; absence while searching emits nothing.
            if (state == State.PRESENT && now - since >= awayAfterMs) {
                state = State.AWAY
                awaySince = since
                Event.Left
            } else {
                null
            }
        } else {
            missingSince = null
            val since = seenSince ?: now.also {
                seenSince = it
                // Each new streak clears the flag, so events report several people seen during the
                // latest streak only.
                multipleInStreak = false
            }
            if (result.multiplePeople) multipleInStreak = true
            if (state != State.PRESENT && now - since >= presentAfterMs) becomePresent(now) else null
        }
    }

    private fun becomePresent(now: Long): Event {
        val wasAway = state == State.AWAY
        state = State.PRESENT
        return if (!arrived) {
            arrived = true
            lastGreetingAt = now
            Event.Arrived(multipleInStreak)
        } else {
            // For example, missing from 0 s, detected again from 60 s and present at 61.2 s gives
            // awayMs 61 200.
            val awayMs = awaySince?.let { now - it } ?: 0L
            awaySince = null
            // Arriving at 0 and coming back at 4 min after 70 s away gives BackQuietly, since that
            // is under the 5-minute gap.
            if (wasAway && awayMs >= returnAfterMs && now - lastGreetingAt >= greetingGapMs) {
                lastGreetingAt = now
                Event.Returned(multipleInStreak, awayMs)
            } else {
                Event.BackQuietly
            }
        }
    }
}
