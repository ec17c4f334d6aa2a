package com.bririlia.demo.data.account

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Plaintext SharedPreferences holding the active account's profile key.
 *
 * This is account/profile metadata only; the profile key is not a secret.
 */
internal class ActiveProfileStore(private val prefs: SharedPreferences) {

    /**
     * A missing key reaches ProfileScope.fromStoredKey as null.
     */
    fun load(): ProfileScope =
        ProfileScope.fromStoredKey(prefs.getString(KEY, null))

    fun save(scope: ProfileScope) {
        // commit = true writes synchronously, so the key is on disk before save returns.
        prefs.edit(commit = true) { putString(KEY, scope.key) }
    }

    companion object {
        /** The single plaintext file, for callers that construct it directly. */
        const val FILE = "bririlia_profile"

        private const val KEY = "active_profile_key"
    }
}
