package com.bririlia.demo.data.account

/**
 * Callers can tell NotConfigured apart from SignedOut; a when over it covers four cases.
 */
sealed interface IdentityResult {
    /** A fresh ID token taken from the live Firebase session. */
    data class Token(val idToken: String) : IdentityResult

    /** Configured, but nobody is signed in. */
    data object SignedOut : IdentityResult

    /** This build ships without a Firebase configuration. */
    data object NotConfigured : IdentityResult

    /** Getting the token failed; [reason] names the cause. */
    data class Failed(val reason: String) : IdentityResult
}
