package com.bririlia.demo.data.account

import android.content.Context

/**
 * E-mail/password and Google sign-in.
 *
 * Sign-up has two steps ([createWithEmail], then [confirmVerified]): the
 * account is only treated as signed in once its address is verified.
 */
interface AccountSignIn {
    fun isConfigured(): Boolean
    /**
     * Can return NeedsVerification instead of SignedIn while the address is unverified, per the
     * two-step rule above.
     */
    suspend fun signInWithEmail(email: String, password: String): AuthOutcome
    /**
     * Needs an activity context because it shows the Google account picker that CANCELLED and
     * NO_GOOGLE_ACCOUNT refer to.
     */
    suspend fun signInWithGoogle(activityContext: Context): AuthOutcome

    /** Creates the unverified user and sends the confirmation e-mail. */
    suspend fun createWithEmail(email: String, password: String): AuthOutcome

    /**
     * After the user opens the confirmation link: returns the sign-in only
     * when the address is verified.
     */
    suspend fun confirmVerified(): AuthOutcome

    /** Fully signed-in email/password credentials, if one exists. */
    fun readyAccount(): Pair<String, String?>?

    /** E-mail of an account waiting for verification, if any. */
    fun pendingVerification(): String?

    /** Drops an abandoned, unverified account. */
    fun abandon()

    /** Re-sends the confirmation e-mail to the pending account. */
    suspend fun resendVerification(): AuthOutcome

    suspend fun sendPasswordReset(email: String): AuthOutcome
}
