/*
 * Turns a Preferences DataStore into AppPreferences snapshots and writes each setting back through
 * small edit transactions. Reads go through the preferences flow, which rebuilds a full
 * AppPreferences on every emission. One-shot reads use first() on the raw data, and they cover the
 * session and sign-out fields that the snapshot leaves out. The anonymous profile uses one
 * app-wide store, while forProfile caches one DataStore per profile name so repeated calls share
 * it. All stored key names live in the private Keys object.
 */
package com.bririlia.demo.data.local.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.preferencesDataStoreFile
import com.bririlia.demo.data.account.ProfileScope
import java.io.IOException
import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per process for this file name, and the secondary constructor
 * always wraps that same instance.
 */
private val Context.bririLiaDataStore: DataStore<Preferences> by preferencesDataStore(name = "bririlia_preferences")

/**
 * The primary constructor accepts any DataStore; forProfile passes its per-profile stores through
 * it.
 */
class AppPreferencesDataStore(private val dataStore: DataStore<Preferences>) {
    constructor(context: Context) : this(context.applicationContext.bririLiaDataStore)

    /**
     * Missing keys fall back to defaults on every emission.
     */
    val preferences: Flow<AppPreferences> = dataStore.data
        // Un error de lectura (IOException) se trata como preferencias vacías.
        .catch { error ->
            if (error !is IOException) throw error
            // Only IOException is swallowed; the map below turns the empty Preferences into an
            // all-defaults AppPreferences, while any other error still reaches collectors.
            emit(emptyPreferences())
        }
        .map { prefs ->
            AppPreferences(
                hasCompletedOnboarding = prefs[Keys.onboarding] ?: false,
                termsAcceptedAt = prefs[Keys.termsAcceptedAt],
                profileName = prefs[Keys.profileName] ?: "",
                lastMood = prefs[Keys.lastMood],
                installationId = prefs[Keys.installationId],
                cameraConsent = consent(prefs[Keys.cameraConsent]),
                presenceConsent = consent(prefs[Keys.presenceConsent]),
                visualAnalysisConsent = consent(prefs[Keys.visualAnalysisConsent]),
                ttsVoice = prefs[Keys.ttsVoice]?.takeIf { it.isNotBlank() },
                ttsRate = (prefs[Keys.ttsRate] ?: AppPreferences.DEFAULT_SPEECH_RATE).coerceIn(0.5f, 1.5f),
                microphoneConsent = consent(prefs[Keys.microphoneConsent]),
                spokenResponses = prefs[Keys.spokenResponses] ?: false,
                handsFree = prefs[Keys.handsFree] ?: false,
                autoSendDictation = prefs[Keys.autoSendDictation] ?: false,
                multimodalImageConsent = prefs[Keys.multimodalConsent] ?: false,
                analyticsConsent = prefs[Keys.analyticsConsent] ?: false,
                privateMode = prefs[Keys.privateMode] ?: false,
                demoMode = prefs[Keys.demoMode] ?: false,
                notificationsClearedAt = prefs[Keys.notificationsClearedAt] ?: 0L,
                apiBaseUrlOverride = prefs[Keys.apiBaseUrlOverride] ?: "",
                reduceMotion = prefs[Keys.reduceMotion] ?: false,
                highContrast = prefs[Keys.highContrast] ?: false,
            )
        }

    // Matches the stored text exactly against the constant names, so null, an unknown string or a
    // lower-case "granted" all read as UNKNOWN.
    private fun consent(value: String?): ConsentState =
        ConsentState.values().firstOrNull { it.name == value } ?: ConsentState.UNKNOWN

    // Both keys are written in one transaction, so a collector never sees onboarding complete
    // without its acceptance time.
    suspend fun completeOnboarding(acceptedAt: Long) {
        dataStore.edit { prefs ->
            prefs[Keys.onboarding] = true
            prefs[Keys.termsAcceptedAt] = acceptedAt
        }
    }

    /** Marca el onboarding como completado (true) o pendiente (false). */
    suspend fun setOnboardingComplete(complete: Boolean) {
        // Unlike completeOnboarding, this leaves termsAcceptedAt untouched.
        dataStore.edit { prefs -> prefs[Keys.onboarding] = complete }
    }

    suspend fun acceptTerms(at: Long) {
        dataStore.edit { it[Keys.termsAcceptedAt] = at }
    }

    suspend fun setProfileName(name: String) {
        // Trims before cutting to 60 characters, so "  x  " stores as "x" and a 70-character name
        // keeps its first 60.
        dataStore.edit { it[Keys.profileName] = name.trim().take(60) }
    }

    suspend fun setLastMood(mood: String) {
        dataStore.edit { it[Keys.lastMood] = mood }
    }

    suspend fun setCameraConsent(state: ConsentState) {
        // Consents are stored as the enum constant's name, which consent() reads back.
        dataStore.edit { it[Keys.cameraConsent] = state.name }
    }

    suspend fun setPresenceConsent(state: ConsentState) {
        dataStore.edit { it[Keys.presenceConsent] = state.name }
    }

    suspend fun setVisualAnalysisConsent(state: ConsentState) {
        dataStore.edit { it[Keys.visualAnalysisConsent] = state.name }
    }

    suspend fun setTtsVoice(name: String?) {
        dataStore.edit {
            // Null or blank removes the key instead of storing empty text, so the flow then
            // reports null.
            if (name.isNullOrBlank()) it.remove(Keys.ttsVoice) else it[Keys.ttsVoice] = name
        }
    }

    suspend fun setTtsRate(rate: Float) {
        // The rate is clamped here and again on read: 2.0 is stored as 1.5 and 0.2 as 0.5, and any
        // stored value outside the range still surfaces within it.
        dataStore.edit { it[Keys.ttsRate] = rate.coerceIn(0.5f, 1.5f) }
    }

    suspend fun setMicrophoneConsent(state: ConsentState) {
        dataStore.edit { it[Keys.microphoneConsent] = state.name }
    }

    suspend fun setSpokenResponses(enabled: Boolean) {
        dataStore.edit { it[Keys.spokenResponses] = enabled }
    }

    suspend fun setHandsFree(enabled: Boolean) {
        dataStore.edit { it[Keys.handsFree] = enabled }
    }

    suspend fun setAutoSendDictation(enabled: Boolean) {
        dataStore.edit { it[Keys.autoSendDictation] = enabled }
    }

    suspend fun setPrivateMode(enabled: Boolean) {
        dataStore.edit { it[Keys.privateMode] = enabled }
    }

    /** Modo demostración. */
    suspend fun setDemoMode(enabled: Boolean) {
        dataStore.edit { it[Keys.demoMode] = enabled }
    }

    suspend fun setNotificationsClearedAt(at: Long) {
        dataStore.edit { it[Keys.notificationsClearedAt] = at }
    }

    /** Override manual de la URL del backend; se guarda sin espacios alrededor. */
    suspend fun setApiBaseUrlOverride(url: String) {
        dataStore.edit { it[Keys.apiBaseUrlOverride] = url.trim() }
    }

    suspend fun setReduceMotion(enabled: Boolean) {
        dataStore.edit { it[Keys.reduceMotion] = enabled }
    }

    suspend fun setHighContrast(enabled: Boolean) {
        dataStore.edit { it[Keys.highContrast] = enabled }
    }

    /** ID estable de la instalación; se genera y se guarda la primera vez que se pide. */
    suspend fun installationId(): String {
        // Fast path: when an id already exists it is returned without opening a write transaction.
        dataStore.data.first()[Keys.installationId]?.let { return it }
        // Carries the value out of the lambda, because edit returns the updated Preferences rather
        // than the lambda's result.
        var generated = ""
        // Checks again inside the transaction, so if another caller stored an id after the read
        // above, that id is kept and no second UUID replaces it.
        dataStore.edit { prefs ->
            generated = prefs[Keys.installationId] ?: UUID.randomUUID().toString().also { prefs[Keys.installationId] = it }
        }
        return generated
    }

    /** Sesión persistida (token + expiración) o null si falta alguno de los dos. */
    suspend fun session(): Pair<String, Long>? {
        // Token and expiry come from the same snapshot, so they always belong together.
        val prefs = dataStore.data.first()
        val token = prefs[Keys.sessionToken] ?: return null
        // A missing token or a missing expiry both give null; the expiry is not compared with the
        // current time here.
        val expires = prefs[Keys.sessionExpiresAt] ?: return null
        return token to expires
    }

    suspend fun saveSession(token: String, expiresAt: Long) {
        dataStore.edit {
            // Both keys are written in one edit, so session() cannot pair a new token with an old
            // expiry.
            it[Keys.sessionToken] = token
            it[Keys.sessionExpiresAt] = expiresAt
        }
    }

    // A missing key counts as not signed out.
    suspend fun isAccountSignedOut(): Boolean =
        dataStore.data.first()[Keys.accountSignedOut] ?: false

    suspend fun setAccountSignedOut(signedOut: Boolean) {
        dataStore.edit { it[Keys.accountSignedOut] = signedOut }
    }

    /** Borra solo el token de sesión local y su expiración. */
    suspend fun clearSession() {
        dataStore.edit {
            // accountSignedOut and every other key stay in place.
            it.remove(Keys.sessionToken)
            it.remove(Keys.sessionExpiresAt)
        }
    }

    /** Borra todas las preferencias locales. Conserva solo el ID de instalación. */
    suspend fun clearPersonalData() {
        // The id is read before clear() in the same transaction, so it survives while every other
        // key, including session and sign-out keys, is removed.
        dataStore.edit { prefs ->
            val keep = prefs[Keys.installationId]
            prefs.clear()
            keep?.let { prefs[Keys.installationId] = it }
        }
    }

    // These strings are the stored identifiers; renaming one leaves the old value unread and the
    // read falls back to its default.
    private object Keys {
        val onboarding = booleanPreferencesKey("onboarding_complete")
        val termsAcceptedAt = longPreferencesKey("terms_accepted_at")
        val profileName = stringPreferencesKey("profile_name")
        val lastMood = stringPreferencesKey("last_mood")
        val installationId = stringPreferencesKey("installation_id")
        val cameraConsent = stringPreferencesKey("consent_camera")
        val presenceConsent = stringPreferencesKey("consent_camera_presence")
        val visualAnalysisConsent = stringPreferencesKey("consent_visual_analysis")
        val ttsVoice = stringPreferencesKey("tts_voice")
        val ttsRate = floatPreferencesKey("tts_rate")
        val microphoneConsent = stringPreferencesKey("consent_microphone")
        val spokenResponses = booleanPreferencesKey("spoken_responses")
        val handsFree = booleanPreferencesKey("hands_free")
        val autoSendDictation = booleanPreferencesKey("auto_send_dictation")
        val multimodalConsent = booleanPreferencesKey("consent_multimodal_images")
        val analyticsConsent = booleanPreferencesKey("consent_analytics")
        val privateMode = booleanPreferencesKey("private_mode")
        val demoMode = booleanPreferencesKey("demo_mode")
        val notificationsClearedAt = longPreferencesKey("notifications_cleared_at")
        val apiBaseUrlOverride = stringPreferencesKey("api_base_url_override")
        val reduceMotion = booleanPreferencesKey("reduce_motion")
        val highContrast = booleanPreferencesKey("high_contrast")
        val sessionToken = stringPreferencesKey("session_token")
        val sessionExpiresAt = longPreferencesKey("session_expires_at")
        val accountSignedOut = booleanPreferencesKey("account_signed_out")
    }

    companion object {
        /**
         * Guarded by synchronizing on the map itself.
         */
        private val accountStores = HashMap<String, DataStore<Preferences>>()

        fun forProfile(context: Context, scope: ProfileScope): AppPreferencesDataStore {
            // The anonymous scope shares the app-wide store instead of a per-profile file.
            if (scope.isAnonymous) return AppPreferencesDataStore(context)
            val appContext = context.applicationContext
            val store = synchronized(accountStores) {
                // getOrPut runs inside the lock, so two threads asking for a new profile create
                // only one DataStore; the name keys the cache and also names the file, and entries
                // are never removed.
                accountStores.getOrPut(scope.preferencesName) {
                    PreferenceDataStoreFactory.create(
                        produceFile = { appContext.preferencesDataStoreFile(scope.preferencesName) }
                    )
                }
            }
            // Every call returns a new wrapper, but wrappers for the same profile share the cached
            // DataStore and so see the same data.
            return AppPreferencesDataStore(store)
        }
    }
}
