package com.bririlia.demo.testing

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.camera.core.StandInCamera
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.Locale

/**
 * The host's part of the device under Robolectric, for the start and the tests: Firebase started from
 * the manifest's init provider, Credential Manager without the platform service, a speech recogniser
 * service that hears what [say] is given, text-to-speech with Spanish voices, a front camera that
 * sees the image [showCamera] is given, and answers to runtime permission prompts.
 */
class DeviceHost(private val app: Application) {
    private val recognizerService = ComponentName("com.example.voz", "com.example.voz.Reconocedor")
    private var ttsReady: TextToSpeech? = null
    private var answered: Any? = null

    init {
        // What a device does with the manifest's FirebaseInitProvider before the app starts; a
        // FirebaseApp (with its signed-in user) left by an earlier test of this JVM belongs to another device.
        FirebaseApp.getApps(app).filter { it.applicationContext !== app }.forEach { it.delete() }
        if (FirebaseApp.getApps(app).isEmpty()) Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create()
        // No platform credential service: Credential Manager uses the manifest's (stand-in) provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(recognizerService)
            addIntentFilterForService(recognizerService, IntentFilter(RecognitionService.SERVICE_INTERFACE))
            setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
            setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
            setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        }
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        listOf("es-MX", "es-ES").forEach { tag ->
            ShadowTextToSpeech.addVoice(Voice("$tag-local", Locale.forLanguageTag(tag), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        }
    }

    /** The user says [text]: the recogniser hears it and gives it as its final result. */
    fun say(text: String) {
        val recognizer = shadowOf(
            ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: error("no speech recogniser is listening"),
        )
        val words = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnPartialResults(words)
        recognizer.triggerOnEndOfSpeech()
        recognizer.triggerOnResults(words)
    }

    /** The engine of the newest TextToSpeech reports itself ready (with the voices installed above). */
    fun readyTextToSpeech() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        if (tts === ttsReady) return
        ttsReady = tts
        shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS)
    }

    /** What the text-to-speech engine spoke last, or null. */
    fun lastSpoken(): String? = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText }

    private var heard: Pair<TextToSpeech, Int>? = null

    /** What the newest text-to-speech engine spoke since the last call. */
    fun newlySpoken(): List<String> {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
        val all = shadowOf(tts).spokenTextList
        val from = heard?.takeIf { it.first === tts }?.second ?: 0
        heard = tts to all.size
        return all.drop(from)
    }

    /** The front camera sees [image] from now on (null covers it). */
    fun showCamera(image: File?) = StandInCamera.showImage(image)

    /** Answers the newest permission prompt of [activity]; false when none is open. */
    fun answerPermission(activity: Activity, allow: Boolean): Boolean {
        val shadow = shadowOf(activity)
        val request = shadow.lastRequestedPermission?.takeIf { it !== answered } ?: return false
        answered = request
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
        else shadowOf(app).denyPermissions(*request.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result },
        )
        return true
    }
}
