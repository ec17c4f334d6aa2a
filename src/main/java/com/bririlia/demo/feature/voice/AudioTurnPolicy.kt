package com.bririlia.demo.feature.voice

/** Pure policy for the voice persona's audio exchange; no Android types are involved. */
internal object AudioTurnPolicy {
    const val ECHO_GUARD_MS = 600L

    /**
     * The microphone may start only when hands-free mode is on, consent and permission for the
     * microphone are granted, the screen is still active, and no request is pending and the
     * microphone is not already busy.
     */
    fun shouldResumeListening(
        handsFree: Boolean,
        microphoneConsentGranted: Boolean,
        microphonePermissionGranted: Boolean,
        screenActive: Boolean,
        requestPending: Boolean,
        microphoneBusy: Boolean
    ): Boolean =
        handsFree && microphoneConsentGranted && microphonePermissionGranted && screenActive && !requestPending && !microphoneBusy

    /**
     * Speaks a reply only when spoken responses are enabled, the microphone is not busy and the
     * screen is visible.
     */
    fun shouldSpeakReply(
        spokenResponses: Boolean,
        microphoneBusy: Boolean,
        screenVisible: Boolean
    ): Boolean = spokenResponses && !microphoneBusy && screenVisible
}
