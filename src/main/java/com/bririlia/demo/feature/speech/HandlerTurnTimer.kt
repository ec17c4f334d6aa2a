package com.bririlia.demo.feature.speech

import android.os.Handler
import android.os.Looper

/**
 * Implementación de [TurnTimer] sobre `android.os.Handler`, por defecto en el hilo principal.
 */
internal class HandlerTurnTimer(
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : TurnTimer {
    /**
     * Only the same Runnable instance can be cancelled, since removeCallbacks matches by identity.
     */
    override fun schedule(delayMs: Long, task: Runnable) {
        handler.postDelayed(task, delayMs)
    }

    override fun cancel(task: Runnable) {
        handler.removeCallbacks(task)
    }
}
