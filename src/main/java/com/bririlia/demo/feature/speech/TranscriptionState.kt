package com.bririlia.demo.feature.speech

sealed interface TranscriptionState {
    data object Idle : TranscriptionState

    /** Se pidió el micrófono, pero todavía no hay sonido. */
    data object Starting : TranscriptionState

    /**
     * partial is empty and level is 0f until the first interim text or audio level arrives.
     */
    data class Listening(
        val partial: String = "",
        val level: Float = 0f,
    ) : TranscriptionState

    /** Ya no hay captura; el servicio está dando el texto final. */
    data class Transcribing(val partial: String = "") : TranscriptionState

    data class Result(val text: String) : TranscriptionState

    data class Error(val error: TranscriptionError) : TranscriptionState
}
