package com.bririlia.demo.feature.speech

/**
 * Sigue las partes de la locución en curso y avisa una sola vez cuando termina:
 * al acabar la última parte o al fallar cualquiera de ellas.
 * Cada parte se identifica como speechId#índice.
 */
class UtteranceTracker {

    private var speech: String? = null
    /**
     * Holds -1 until start is called; with parts = 3, only speechId#2 closes the turn.
     */
    private var lastPart: Int = -1
    private var whenDone: ((String) -> Unit)? = null

    @Synchronized
    fun start(speechId: String, parts: Int, done: ((String) -> Unit)?) {
        // A new start replaces any active utterance without ever calling its callback.
        speech = speechId
        lastPart = parts - 1
        whenDone = done
    }

    fun partId(speechId: String, index: Int) = "$speechId#$index"

    /** Identificador de una pausa entre partes. */
    fun pauseId(speechId: String, index: Int) = "$speechId#pause$index"

    @Synchronized
    fun isCurrent(utteranceId: String): Boolean {
        val current = speech ?: return false
        // The trailing # keeps speech "a1" from matching ids of "a10".
        return utteranceId.startsWith("$current#")
    }

    /**
     * El índice de esa parte. Devuelve null si el id no es de la locución activa
     * o no es numérico, como el de una pausa.
     */
    @Synchronized
    fun partIndex(utteranceId: String): Int? {
        val current = speech ?: return null
        val position = utteranceId.removePrefix("$current#")
        // removePrefix returns the same string when the prefix is absent, which marks an id from
        // another utterance.
        if (position == utteranceId) return null
        return position.toIntOrNull()
    }

    /**
     * Solo el fin de la última parte cierra el turno.
     * Devuelve la acción de cierre para ejecutarla fuera del lock, o null.
     */
    @Synchronized
    fun onDone(utteranceId: String): (() -> Unit)? {
        val current = speech ?: return null
        // Pauses and earlier parts finish without closing the turn.
        if (utteranceId != partId(current, lastPart)) return null
        return finish(current)
    }

    /**
     * El motor no va a completar una parte de la locución activa: se cierra el turno.
     * Si el turno ya estaba cerrado, devuelve null y no se avisa dos veces.
     */
    @Synchronized
    fun onError(utteranceId: String): (() -> Unit)? {
        val current = speech ?: return null
        if (!utteranceId.startsWith("$current#")) return null
        return finish(current) // cualquier parte que falle cierra el turno
    }

    /** Descarta la locución activa sin avisar. */
    @Synchronized
    fun cancel() {
        speech = null
        whenDone = null
    }

    /** Se llama con el lock tomado; la acción devuelta se ejecuta después, fuera de él. */
    private fun finish(current: String): (() -> Unit)? {
        val done = whenDone
        speech = null
        whenDone = null
        // The callback is wrapped, not called, so it never runs while this object's lock is held.
        return done?.let { { it(current) } }
    }
}
