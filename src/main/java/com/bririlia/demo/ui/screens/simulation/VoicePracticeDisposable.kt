/*
 * Cleanup result for a Compose DisposableEffect: on dispose it marks the screen hidden, stops
 * observing the lifecycle, and releases the speech transcriber and synthesizer.
 */
package com.bririlia.demo.ui.screens.simulation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.bririlia.demo.feature.speech.SpeechSynthesizer
import com.bririlia.demo.feature.speech.SpeechTranscriber

import java.util.concurrent.atomic.AtomicBoolean

internal class VoicePracticeDisposable(
    private val visible: AtomicBoolean,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val transcriber: SpeechTranscriber,
    private val synthesizer: SpeechSynthesizer,
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared first, so speech callbacks still queued on the main thread see the screen as
        // gone.
        visible.set(false)
        lifecycleOwner.lifecycle.removeObserver(observer)
        transcriber.release()
        synthesizer.shutdown()
    }
}
