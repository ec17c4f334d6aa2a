package com.bririlia.demo.data.account

/**
 * The provider used when this build has no Firebase configuration at all. There is nobody to
 * authenticate against, and "not configured" is reported distinctly from "signed out".
 */
object PendingConfigurationProvider : AccountIdentityProvider {
    /**
     * Never SignedOut: with no configuration there is no user and idToken always reports
     * NotConfigured.
     */
    override suspend fun currentUserId(): String? = null
    override suspend fun idToken(forceRefresh: Boolean): IdentityResult =
        IdentityResult.NotConfigured
}
