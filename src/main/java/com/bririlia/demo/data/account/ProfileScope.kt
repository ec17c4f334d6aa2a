package com.bririlia.demo.data.account

import java.security.MessageDigest

/**
 * The local profile tied to an account.
 * The scope is a fixed-length hash, not the user id, so data files never carry it.
 */
class ProfileScope private constructor(
    val key: String,
) {
    /** The unnamed profile, which keeps the legacy file names. */
    val isAnonymous: Boolean
        get() = key.isEmpty()

    val databaseName: String
        get() = if (isAnonymous) LEGACY_DATABASE else "bririlia-$key.db"

    /**
     * An account profile gets a preferences file beside the legacy one, named
     * bririlia_preferences_ followed by its 25-character key.
     */
    val preferencesName: String
        get() = if (isAnonymous) LEGACY_PREFERENCES else "${LEGACY_PREFERENCES}_$key"

    /**
     * Equality is by key alone. isAuthorized depends on this to match a freshly hashed scope
     * against the stored one.
     */
    override fun equals(other: Any?): Boolean = other is ProfileScope && other.key == key

    override fun hashCode(): Int = key.hashCode()

    /**
     * The key is never printed, so logs show only which kind of profile is open.
     */
    override fun toString(): String = if (isAnonymous) "ProfileScope(anonymous)" else "ProfileScope(account)"

    companion object {
        /** File names used by the anonymous profile. */
        const val LEGACY_DATABASE = "bririlia.db"
        const val LEGACY_PREFERENCES = "bririlia_preferences"

        val Anonymous = ProfileScope("")

        fun forAccount(userId: String): ProfileScope {
            // A blank id would give one scope shared by every blank caller. isAuthorized rejects
            // blank ids before calling this.
            require(userId.isNotBlank()) { "An account profile needs a user id" }
            // The id is hashed with a fixed prefix, so the same account always gets the same
            // scope. 24 hex digits keep 96 bits, so every key is 25 characters and fits the
            // pattern fromStoredKey accepts.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("bririlia-profile:$userId".toByteArray())
            // "a" followed by the first 24 hex digits of the hash.
            return ProfileScope("a" + digest.joinToString("") { "%02x".format(it) }.take(24))
        }

        /**
         * The scope from a stored key; anything that is not a scope key collapses to the
         * anonymous one.
         */
        fun fromStoredKey(key: String?): ProfileScope =
            if (key != null && key.matches(Regex("a[0-9a-f]{24}"))) ProfileScope(key) else Anonymous

        /** True when [currentUserId] is allowed to open [scope]. */
        fun isAuthorized(
            scope: ProfileScope,
            currentUserId: String?,
        ): Boolean =
            scope.isAnonymous ||
                (!currentUserId.isNullOrBlank() && forAccount(currentUserId) == scope)

        /**
         * The scope the app really opens at launch: the stored one when the session confirms
         * that account, the anonymous profile otherwise.
         */
        fun resolveAtStart(
            stored: ProfileScope,
            currentUserId: String?,
        ): ProfileScope = if (isAuthorized(stored, currentUserId)) stored else Anonymous
    }
}
