package com.bririlia.demo.data.account

import com.bririlia.demo.data.network.SessionManager

/**
 * The profile's exits, kept apart from the screen. Each exit performs only the steps true for it,
 * and reports what actually happened.
 */
class ProfileExit(
    private val sessions: SessionManager,
    private val forgetAccount: suspend () -> Unit,
    private val switchToAnonymous: () -> Boolean,
) {
    /**
     * Back out of an anonymous chart: the session ends and no identity changes.
     */
    suspend fun leaveAnonymous(): ExitOutcome {
        // Only the session ends; false because no switch to anonymous is attempted.
        val ended = sessions.end()
        return ExitOutcome(ended, false)
    }

    /**
     * Leave the signed-in account: forget the local identity, switch to anonymous, then end the
     * session.
     */
    suspend fun leaveAccount(): ExitOutcome {
        // Both identity steps are best-effort: a failure in either never stops the session from
        // ending.
        try { forgetAccount() } catch (_: Throwable) {}
        // An exception counts as not having switched.
        val anonymous = try { switchToAnonymous() } catch (_: Throwable) { false }
        // The session always ends last, whatever the identity steps did.
        return ExitOutcome(sessions.end(), anonymous)
    }
}
