/*
 * Sealed text-to-speech playback states, so a `when` over them must handle each case; two of them
 * carry the voice or utterance in use.
 */
package com.bririlia.demo.feature.speech

/** State of text-to-speech playback. */
sealed interface SynthesisState {
    data object Unavailable : SynthesisState
    data object Initializing : SynthesisState
    data class Ready(val voiceName: String) : SynthesisState
    data class Speaking(val utteranceId: String) : SynthesisState
}
