package com.bririlia.demo.feature.voice

/**
 * @property draft The editable review text, filled from dictation and then by hand.
 * @property reply The latest assistant reply.
 * @property error The message of the last failure, if any.
 * @property handsFree Whether the microphone re-opens after a spoken reply finishes.
 * @property shouldListen Whether listening should restart; set when a spoken reply finishes in hands-free mode.
 */
internal data class VoiceState(
    val phase: VoicePhase = VoicePhase.IDLE,
    val draft: String = "",
    val reply: String = "",
    val error: String? = null,
    val handsFree: Boolean = false,
    val shouldListen: Boolean = false,
)
