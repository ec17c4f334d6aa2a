package com.bririlia.demo.data.account

/** What a sign-in attempt produced. */
sealed interface AuthOutcome {
    /** Signed in as [uid]. */
    data class SignedIn(val uid: String) : AuthOutcome

    /**
     * The account exists but has no verified address.
     * [linkSent] tells whether the verification e-mail was sent.
     */
    data class NeedsVerification(val email: String, val linkSent: Boolean) : AuthOutcome

    /** A reset e-mail was sent. */
    data object PasswordResetSent : AuthOutcome

    /**
     * Holds only the mapped AuthFailure, not the original exception; its text comes from
     * AuthFailure.message().
     */
    data class Failure(val reason: AuthFailure) : AuthOutcome
}
