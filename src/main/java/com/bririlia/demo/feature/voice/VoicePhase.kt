/*
 * Steps of one voice exchange, plus idle and error states.
 */
package com.bririlia.demo.feature.voice

internal enum class VoicePhase { IDLE, LISTENING, TRANSCRIBING, REVIEWING, THINKING, SPEAKING, ERROR }
