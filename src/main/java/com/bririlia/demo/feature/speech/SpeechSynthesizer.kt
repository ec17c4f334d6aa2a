package com.bririlia.demo.feature.speech

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Reproduce texto en voz alta con voces en español.
 *
 * `offlineOnly` es de una sola vía: tras pasar a voz local por un fallo a mitad de una
 * lectura, todas las siguientes van solo por voz local.
 */
class SpeechSynthesizer(context: Context) {
    private var engine: TextToSpeech? = null
    private var spanishVoices: List<Voice> = emptyList()
    private val _state = MutableStateFlow<SynthesisState>(SynthesisState.Initializing)
    val state: StateFlow<SynthesisState> = _state.asStateFlow()

    // --- preferencias ---
    private var preferredVoice: String? = null
    private var rate: Float = 0.95f

    // --- estado de la lectura en curso ---
    private val utterances = UtteranceTracker()
    /**
     * Written from the caller's thread and read from the engine's progress callbacks.
     */
    @Volatile private var reading: Pair<List<String>, ((String) -> Unit)?>? = null
    @Volatile private var offlineOnly = false

    init {
        // The application context keeps the engine from holding a reference to a shorter-lived
        // context.
        engine = TextToSpeech(context.applicationContext) { status ->
            if (status != TextToSpeech.SUCCESS) {
                _state.value = SynthesisState.Unavailable
                return@TextToSpeech
            }
            configure()
        }
    }

    private fun configure() {
        val tts = engine ?: return
        // voices can throw or be null on some engines, and both cases give an empty list.
        spanishVoices = runCatching { tts.voices }.getOrNull().orEmpty()
            .filter { it.locale.language == "es" && "notInstalled" !in it.features }

        runCatching {
            tts.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
        }

        if (!applyVoice(tts)) {
            _state.value = SynthesisState.Unavailable
            return
        }
        tts.setSpeechRate(rate)
        tts.setPitch(1.0f)

        tts.setOnUtteranceProgressListener(
            object : UtteranceProgressListener() {
                override fun onStart(id: String) {
                    if (utterances.isCurrent(id)) {
                        _state.value = SynthesisState.Speaking(id)
                    }
                }

                override fun onDone(id: String) {
                    // Only a non-null callback from the tracker finishes the reading. Other ids
                    // leave the state alone.
                    val onDone = utterances.onDone(id) ?: return
                    _state.value = SynthesisState.Ready(tts.voice?.name.orEmpty())
                    onDone()
                }

                @Deprecated("Deprecated in Java")
                override fun onError(id: String) = failed(tts, id, errorCode = TextToSpeech.ERROR)
                override fun onError(id: String, errorCode: Int) = failed(tts, id, errorCode)

                override fun onStop(id: String, interrupted: Boolean) {
                    _state.value = SynthesisState.Ready(tts.voice?.name.orEmpty())
                }
            },
        )

        // "es" is shown when the engine reports no concrete voice after a language-only setup.
        _state.value = SynthesisState.Ready(tts.voice?.name ?: "es")
    }

    // --- resilencia ---------------------------------------------------------

    private fun failed(tts: TextToSpeech, id: String, errorCode: Int) {
        val failedPart = utterances.partIndex(id)
        val pending = reading
        val currentIsNetwork = runCatching { tts.voice?.isNetworkConnectionRequired == true }
            .getOrDefault(false)
        val offlineVoice = bestOfflineVoice()

        if (failedPart != null && pending != null &&
            VoiceFallback.shouldFallBack(errorCode, currentIsNetwork, offlineVoice != null, offlineOnly)
        ) {
            // Desde aquí se queda en voz local de forma permanente.
            offlineOnly = true
            // Cancel the tracker before stopping so the stop callbacks for the old ids are not
            // taken as the end of this reading.
            utterances.cancel()
            runCatching { tts.stop() }
            if (offlineVoice != null && runCatching { tts.setVoice(offlineVoice) }.isSuccess) {
                // Seguimos desde el párrafo donde se cortó, con la voz local.
                speakParts(tts, pending.first.drop(failedPart), pending.second)
                return
            }
        }

        // Sin alternativa local: se termina la lectura.
        val onDone = utterances.onError(id) ?: return
        runCatching { tts.stop() }
        _state.value = SynthesisState.Ready(tts.voice?.name.orEmpty())
        onDone()
    }

    /** La mejor voz es-* que no requiere red, o null si no hay ninguna. */
    private fun bestOfflineVoice(): Voice? {
        val asCandidates = spanishVoices.map { it.asCandidate() }
        val chosen = VoicePicker.pick(asCandidates.filter { !it.needsNetwork }) ?: return null
        return spanishVoices.firstOrNull { it.name == chosen.name }
    }

    /**
     * installed is always true because configure() already dropped voices marked "notInstalled".
     */
    private fun Voice.asCandidate() = VoicePicker.Candidate(
        name = name,
        locale = locale,
        needsNetwork = isNetworkConnectionRequired,
        installed = true,
        quality = quality,
        latency = latency,
    )

    // --- voz ----------------------------------------------------------------

    private fun applyVoice(tts: TextToSpeech): Boolean {
        // La voz preferida gana, salvo que requiera red estando en modo solo local.
        val userPick = preferredVoice
            ?.let { name -> spanishVoices.firstOrNull { it.name == name } }
            ?.takeIf { !(offlineOnly && it.isNetworkConnectionRequired) }

        val target = userPick
            ?: VoicePicker.pick(spanishVoices.map { it.asCandidate() })
                ?.let { chosen -> spanishVoices.first { it.name == chosen.name } }

        if (target != null) return runCatching { tts.setVoice(target) }.isSuccess

        // Sin voz concreta: se prueba por idioma.
        return listOf(Locale.forLanguageTag("es-US"), Locale.forLanguageTag("es-MX"), Locale.forLanguageTag("es-ES"))
            .any {
                val result = tts.setLanguage(it)
                result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED
            }
    }

    /** Opciones de voz en español disponibles para elegir. */
    fun voiceOptions(): List<VoiceOption> = VoicePicker.options(spanishVoices.map { it.asCandidate() })

    /** Nombre de la voz que el motor está usando, o null si no se puede obtener. */
    fun getCurrentVoiceName(): String? = runCatching { engine?.voice?.name }.getOrNull()

    /** Guarda voz y velocidad y, si el motor está listo, las aplica de inmediato. */
    fun setPreferences(voiceName: String?, speechRate: Float) {
        preferredVoice = voiceName
        rate = speechRate
        engine?.let { tts ->
            if (isReady() && applyVoice(tts)) {
                tts.setSpeechRate(rate)
                // A Speaking state is not overwritten; only Ready gets the new voice name.
                if (_state.value is SynthesisState.Ready) {
                    _state.value = SynthesisState.Ready(tts.voice?.name.orEmpty())
                }
            }
        }
    }

    // --- reproducción -------------------------------------------------------

    fun isReady(): Boolean =
        _state.value is SynthesisState.Ready || _state.value is SynthesisState.Speaking

    /** Espera hasta que el motor deja de inicializarse, como mucho `timeoutMs`. */
    suspend fun awaitReady(timeoutMs: Long = 4_000): Boolean {
        val outcome = withTimeoutOrNull(timeoutMs) {
            // Suspends until initialization ends either way. On timeout the outcome is null, so
            // the call returns false.
            _state.first { it !is SynthesisState.Initializing }
        }
        return outcome is SynthesisState.Ready || outcome is SynthesisState.Speaking
    }

    /**
     * @param whenDone se invoca al terminar la lectura.
     * @return id de la lectura, o null si no se pudo sintetizar.
     */
    fun speak(text: String, whenDone: ((String) -> Unit)? = null): String? {
        val tts = engine ?: return null
        if (!isReady()) return null
        val parts = SpeechText.paragraphs(text)
        if (parts.isEmpty()) return null
        return speakParts(tts, parts, whenDone)
    }

    private fun speakParts(tts: TextToSpeech, parts: List<String>, whenDone: ((String) -> Unit)?): String? {
        val id = UUID.randomUUID().toString()
        reading = parts to whenDone
        // Store the parts and callback before queueing anything so failed() can resume
        // mid-reading.
        utterances.start(id, parts.size, whenDone)

        parts.forEachIndexed { index, part ->
            if (index > 0) {
                // A 350 ms silence separates paragraphs. It gets its own id, distinct from the
                // part ids.
                tts.playSilentUtterance(SpeechText.PARAGRAPH_PAUSE_MS, TextToSpeech.QUEUE_ADD, utterances.pauseId(id, index))
            }
            // The first part flushes anything still queued, including a previous reading.
            val mode = if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            if (tts.speak(part, mode, null, utterances.partId(id, index)) != TextToSpeech.SUCCESS) {
                // El motor rechazó una parte: se aborta la lectura completa.
                utterances.cancel()
                reading = null
                runCatching { tts.stop() }
                return null
            }
        }
        return id
    }

    fun stop() {
        utterances.cancel()
        reading = null
        engine?.stop()
        if (_state.value is SynthesisState.Speaking) {
            _state.value = SynthesisState.Ready(engine?.voice?.name.orEmpty())
        }
    }

    fun shutdown() {
        utterances.cancel()
        engine?.stop()
        engine?.shutdown()
        // With engine null, speak() returns null and setPreferences() does nothing.
        engine = null
        _state.value = SynthesisState.Unavailable
    }

    companion object {
        const val SAMPLE = "Hola, soy NeuroIA. Estoy aquí para escucharte y acompañarte, a tu ritmo. ¿Cómo te sientes hoy?"

        /** Intent para que el motor TTS instale datos de voz. */
        fun installVoicesIntent(): Intent =
            Intent("android.speech.tts.engine.INSTALL_TTS_DATA")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /** Intent a la pantalla de ajustes de texto a voz del sistema. */
        fun voiceSettingsIntent(): Intent =
            Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
