package com.bririlia.demo.feature.camera

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Ciclo de vida testeable del monitor de presencia.
 *
 * Convierte el binding asíncrono de CameraX en un handle explícito: un bind posterior a la baja se
 * ignora, un bind fallido libera solo los casos de uso creados por esta sesión y avisa del error una
 * única vez, y los resultados se entregan en el hilo principal solo mientras la sesión siga viva.
 */
class PresenceMonitorSession(
    private val postToMain: (Runnable) -> Unit,
    private val onSample: (PresenceResult) -> Unit,
    private val onError: () -> Unit,
    private val releaseOwnUseCases: () -> Unit,
    private val closeResources: () -> Unit,
) {
    private val disposed = AtomicBoolean(false)
    private val failed = AtomicBoolean(false)

    val isDisposed: Boolean
        get() = disposed.get()

    fun onProviderReady(bind: () -> Unit) {
        // After dispose, a late provider callback binds nothing.
        if (disposed.get()) return
        try {
            bind()
        } catch (e: Exception) {
            // A failed bind releases this session's use cases before reporting the error.
            releaseOwnUseCases()
            fail()
        }
    }

    fun onProviderFailed() = fail()

    fun onFrameResult(result: PresenceResult) {
        if (disposed.get()) return
        postToMain(Runnable {
            // Checked again on the main thread, since dispose may land between posting and
            // running.
            if (!disposed.get()) onSample(result)
        })
    }

    fun dispose() {
        // compareAndSet ensures resources are released once, however often dispose is called.
        if (disposed.compareAndSet(false, true)) {
            releaseOwnUseCases()
            closeResources()
        }
    }

    private fun fail() {
        // onError fires at most once and never after dispose.
        if (!disposed.get() && failed.compareAndSet(false, true)) onError()
    }
}
