/*
 * Reduces one VoiceEvent against the current VoiceState to the next VoiceState. A normal turn runs
 * IDLE to LISTENING, then TRANSCRIBING and REVIEWING, then THINKING, and ends in SPEAKING or IDLE.
 * In hands-free mode, SpeechFinished loops back to LISTENING. Failure and Cancel are applied in
 * every phase, and StartListening is applied in every phase except THINKING.
 */
package com.bririlia.demo.feature.voice

/**
 * The voice session reducer.
 *
 * The machine is a pure function of `(state, event)`: an event that does not fit the current
 * phase leaves the state unchanged.
 */
internal object VoiceStateMachine {
    fun reduce(
        state: VoiceState,
        event: VoiceEvent,
    ): VoiceState =
        when (event) {
            is VoiceEvent.StartListening ->
                when (state.phase) {
                    // A request in flight keeps the microphone closed.
                    VoicePhase.THINKING -> state
                    else ->
                        state.copy(
                            phase = VoicePhase.LISTENING,
                            draft = "",
                            error = null,
                            shouldListen = false,
                        )
                }

            is VoiceEvent.Partial ->
                if (state.phase ==
                    VoicePhase.LISTENING
                ) {
                    // Partial results only overwrite the draft while listening, so a late partial
                    // cannot clobber text the user is already reviewing.
                    state.copy(draft = event.text)
                } else {
                    state
                }

            VoiceEvent.EndOfSpeech ->
                if (state.phase ==
                    VoicePhase.LISTENING
                ) {
                    // From here, only Transcript, Failure, Cancel or a new StartListening move the
                    // state forward.
                    state.copy(phase = VoicePhase.TRANSCRIBING)
                } else {
                    state
                }

            is VoiceEvent.Transcript ->
                if (state.phase == VoicePhase.LISTENING ||
                    state.phase ==
                    VoicePhase.TRANSCRIBING
                ) {
                    // A Transcript is also taken straight from LISTENING, so a final result that
                    // arrives without an earlier EndOfSpeech still reaches review.
                    state.copy(phase = VoicePhase.REVIEWING, draft = event.text)
                } else {
                    state
                }

            is VoiceEvent.Edit ->
                if (state.phase ==
                    VoicePhase.REVIEWING
                ) {
                    state.copy(draft = event.text)
                } else {
                    state
                }

            VoiceEvent.Submit ->
                if (state.phase == VoicePhase.REVIEWING && state.draft.isNotBlank()) {
                    state.copy(phase = VoicePhase.THINKING)
                } else {
                    state
                }

            is VoiceEvent.Reply ->
                if (state.phase ==
                    VoicePhase.THINKING
                ) {
                    // Both branches clear the draft and store the reply. Only the silent branch
                    // resets shouldListen; the speaking branch leaves it as it was.
                    if (event.speak) {
                        state.copy(
                            phase = VoicePhase.SPEAKING,
                            draft = "",
                            reply = event.text,
                        )
                    } else {
                        state.copy(
                            phase = VoicePhase.IDLE,
                            draft = "",
                            reply = event.text,
                            shouldListen = false,
                        )
                    }
                } else {
                    state
                }

            VoiceEvent.SpeechFinished ->
                if (state.phase ==
                    VoicePhase.SPEAKING
                ) {
                    // With handsFree true this yields LISTENING with shouldListen true; with
                    // handsFree false it yields IDLE with shouldListen false.
                    state.copy(
                        phase = if (state.handsFree) VoicePhase.LISTENING else VoicePhase.IDLE,
                        shouldListen = state.handsFree,
                    )
                } else {
                    state
                }

            is VoiceEvent.Failure ->
                state.copy(phase = VoicePhase.ERROR, error = event.message, shouldListen = false)

            // Unlike Failure, Cancel clears both draft and error. Both keep reply and handsFree
            // untouched.
            VoiceEvent.Cancel ->
                state.copy(phase = VoicePhase.IDLE, draft = "", error = null, shouldListen = false)
        }
}
