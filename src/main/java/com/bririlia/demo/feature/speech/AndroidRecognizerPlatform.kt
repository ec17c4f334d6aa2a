/*
 * Adapts Android's SpeechRecognizer to RecognizerPlatform. It covers availability checks, creating
 * a listening session in either mode, and an asynchronous check for an installed Spanish on-device
 * language pack. The probe uses its own separate recognizer, which is destroyed on every path once
 * it has been created.
 */
package com.bririlia.demo.feature.speech

import android.content.Context
import android.content.Intent
import android.os.Build
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import androidx.core.content.ContextCompat

/**
 * Adaptador sobre `android.speech.SpeechRecognizer` que implementa [RecognizerPlatform].
 */
class AndroidRecognizerPlatform(
    private val context: Context,
) : RecognizerPlatform {

    /**
     * The version check short-circuits, so isOnDeviceRecognitionAvailable, added in API 31, is
     * never called on older devices.
     */
    override val isOnDeviceAvailable: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context)

    override val isSystemAvailable: Boolean
        get() = SpeechRecognizer.isRecognitionAvailable(context)

    override fun create(mode: RecognitionMode, listener: RecognitionListener): RecognizerSession {
        // Asking for ON_DEVICE below API 31 falls back to the system recognizer instead of
        // failing.
        val recognizer = if (mode == RecognitionMode.ON_DEVICE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        } else {
            SpeechRecognizer.createSpeechRecognizer(context)
        }
        recognizer.setRecognitionListener(listener)
        // Each session method delegates directly to the one recognizer, so the caller must call
        // destroy to release it.
        return object : RecognizerSession {
            override fun startListening(intent: Intent) = recognizer.startListening(intent)
            override fun stopListening() = recognizer.stopListening()
            override fun cancel() = recognizer.cancel()
            override fun destroy() = recognizer.destroy()
        }
    }

    override fun probeOnDeviceSpanish(report: (Boolean) -> Unit) {
        // Below API 33 this returns without ever calling report, so callers cannot rely on getting
        // an answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        probe(report)
    }

    private fun probe(report: (Boolean) -> Unit) {
        // Sin reconocimiento on-device, o si el recognizer o el sondeo no se pueden crear,
        // no se reporta nada; el recognizer del sondeo se destruye siempre.
        if (!isOnDeviceAvailable) return
        // If creation throws, the probe ends silently with no report.
        val recognizer = runCatching {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        }.getOrNull() ?: return

        val probeIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )

        val issued = runCatching {
            recognizer.checkRecognitionSupport(
                probeIntent,
                ContextCompat.getMainExecutor(context),
                object : RecognitionSupportCallback {
                    override fun onSupportResult(recognitionSupport: RecognitionSupport) {
                        // Any tag starting with "es" counts, for example "es-ES" or "es-MX". An
                        // empty list reports false.
                        val supported = recognitionSupport.installedOnDeviceLanguages
                            .any { it.startsWith("es") }
                        report(supported)
                        recognizer.destroy()
                    }

                    override fun onError(error: Int) {
                        report(false)
                        recognizer.destroy()
                    }
                },
            )
        }
        // If checkRecognitionSupport itself throws, no callback will run, so the recognizer is
        // destroyed here without any report.
        if (issued.isFailure) recognizer.destroy()
    }
}
