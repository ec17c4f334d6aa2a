package com.bririlia.demo.feature.speech

/** Programa y cancela tareas diferidas. */
interface TurnTimer {
    fun schedule(delayMs: Long, task: Runnable)

    /**
     * Expects the same Runnable passed to schedule, so keep that reference to cancel it.
     */
    fun cancel(task: Runnable)
}
