package com.bririlia.demo.data.account

/**
 * The live identity behind a signed-in user.
 */
interface AccountIdentityProvider {

    /**
     * The uid of the currently signed-in user. Null means no account.
     */
    suspend fun currentUserId(): String?

    /**
     * An ID token for the current user.
     *
     * [forceRefresh] asks the provider to refresh the token instead of
     * returning a held one.
     */
    suspend fun idToken(forceRefresh: Boolean): IdentityResult

    /**
     * A label for the signed-in account. Null by default.
     */
    suspend fun accountLabel(): String? = null

    /** Signs the current user out. Does nothing by default. */
    suspend fun signOut() {}
}
