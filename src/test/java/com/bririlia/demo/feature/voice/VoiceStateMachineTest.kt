/*
 * Tests VoiceStateMachine.reduce as a pure function. Each test folds a list of VoiceEvents over a
 * VoiceState, then checks the resulting phase, draft, reply and listening flag. The cases are the
 * hands-free loop and events that arrive out of phase.
 */
package com.bririlia.demo.feature.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceStateMachineTest {
    /**
     * Reduces the events in order, each one on the state the previous event produced, starting
     * from the receiver.
     */
    private fun VoiceState.then(vararg events: VoiceEvent) =
        events.fold(this) { state, event -> VoiceStateMachine.reduce(state, event) }

    @Test
    fun handsFreeLoopGoesFromDictationToReviewToReplyAndBackToListening() {
        // The Partial after EndOfSpeech does not change the state. The Transcript then sets the
        // draft and moves to REVIEWING.
        val reviewing = VoiceState(handsFree = true).then(
            VoiceEvent.StartListening,
            VoiceEvent.Partial("hola"),
            VoiceEvent.EndOfSpeech,
            VoiceEvent.Partial("ignorado"),
            VoiceEvent.Transcript("hola, ¿qué tal?"),
        )
        assertEquals(VoicePhase.REVIEWING, reviewing.phase)
        assertEquals("hola, ¿qué tal?", reviewing.draft)

        // Edit replaces the draft, Submit moves to THINKING, and the later StartListening is
        // ignored in that phase.
        val thinking = reviewing.then(VoiceEvent.Edit("hola"), VoiceEvent.Submit, VoiceEvent.StartListening)
        assertEquals(VoicePhase.THINKING, thinking.phase) // the mic stays closed while waiting
        assertEquals("hola", thinking.draft)

        val speaking = thinking.then(VoiceEvent.Reply("¿Cómo te fue hoy?", speak = true))
        // A spoken reply clears the draft but keeps the reply text and the handsFree flag.
        assertEquals(VoiceState(VoicePhase.SPEAKING, "", "¿Cómo te fue hoy?", handsFree = true), speaking)
        val again = speaking.then(VoiceEvent.SpeechFinished)
        assertEquals(VoicePhase.LISTENING, again.phase)
        assertTrue(again.shouldListen)

        // The same finish without hands-free returns to IDLE, and the microphone is not reopened.
        val pushToTalk = speaking.copy(handsFree = false).then(VoiceEvent.SpeechFinished)
        assertEquals(VoicePhase.IDLE, pushToTalk.phase)
        assertFalse(pushToTalk.shouldListen)
    }

    @Test
    fun outOfPhaseEventsAreIgnoredAndFailureOrCancelEndTheTurn() {
        val idle = VoiceState()
        // In IDLE, Submit, SpeechFinished and Reply all leave the state unchanged.
        assertEquals(idle, idle.then(VoiceEvent.Submit, VoiceEvent.SpeechFinished, VoiceEvent.Reply("x", true)))
        // A blank draft is not sent.
        val blank = idle.then(VoiceEvent.StartListening, VoiceEvent.Transcript(" "), VoiceEvent.Submit)
        assertEquals(VoicePhase.REVIEWING, blank.phase)
        // A silent reply ends in IDLE, keeping the reply.
        val silent = blank.then(VoiceEvent.Edit("hola"), VoiceEvent.Submit, VoiceEvent.Reply("Hola", speak = false))
        assertEquals(VoiceState(VoicePhase.IDLE, "", "Hola"), silent)

        // A failure moves to ERROR and stores its message.
        val failed = silent.then(VoiceEvent.StartListening, VoiceEvent.Failure("sin red"))
        assertEquals(VoicePhase.ERROR, failed.phase)
        assertEquals("sin red", failed.error)
        // A late reply after a failure is dropped; Cancel clears the error and keeps the last reply.
        val cancelled = failed.then(VoiceEvent.Reply("tarde", true), VoiceEvent.Cancel)
        assertEquals(VoiceState(VoicePhase.IDLE, "", "Hola"), cancelled)
    }
}
