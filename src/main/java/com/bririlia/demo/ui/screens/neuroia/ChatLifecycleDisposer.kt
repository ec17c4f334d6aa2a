/*
 * Ends a chat screen's Compose effect by stopping its lifecycle and speech wiring, serving as the
 * result a DisposableEffect returns. Visibility is cleared first, then the observer and pending
 * callbacks go, then the speech objects are released.
 */
package com.bririlia.demo.ui.screens.neuroia

import android.os.Handler

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.bririlia.demo.feature.speech.SpeechSynthesizer
import com.bririlia.demo.feature.speech.SpeechTranscriber

import java.util.concurrent.atomic.AtomicBoolean

internal class ChatLifecycleDisposer(
  private val visible: AtomicBoolean,
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val resumeHandler: Handler,
  private val transcriber: SpeechTranscriber,
  private val synthesizer: SpeechSynthesizer,
) : DisposableEffectResult {
  override fun dispose() {
    // Marks the screen as not visible before anything is torn down.
    visible.set(false)
    lifecycleOwner.lifecycle.removeObserver(observer)
    // A null token clears every pending callback and message on this handler.
    resumeHandler.removeCallbacksAndMessages(null)
    transcriber.release()
    synthesizer.shutdown()
  }
}
