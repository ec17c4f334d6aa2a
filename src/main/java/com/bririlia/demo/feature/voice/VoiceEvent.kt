/*
 * Inputs to the voice exchange: user actions such as start, edit, submit and cancel, partial and
 * final transcripts, end of speech, replies flagged for speaking, failures and playback finishing.
 */
package com.bririlia.demo.feature.voice

internal sealed interface VoiceEvent {
    data object StartListening : VoiceEvent
    data class Transcript(val text: String) : VoiceEvent
    data class Edit(val text: String) : VoiceEvent
    data object Submit : VoiceEvent
    data class Reply(val text: String, val speak: Boolean) : VoiceEvent
    data class Failure(val message: String) : VoiceEvent
    data class Partial(val text: String) : VoiceEvent
    data object EndOfSpeech : VoiceEvent
    data object SpeechFinished : VoiceEvent
    data object Cancel : VoiceEvent
}
