/*
 * Passes preference reads and writes through to the preferences data store. Timestamped writes
 * take their time from an injectable clock. Most methods forward one argument unchanged to the
 * same-named store call; `signOut` combines two store writes in a fixed order.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.data.local.preferences.AppPreferences
import com.bririlia.demo.data.local.preferences.AppPreferencesDataStore
import com.bririlia.demo.data.local.preferences.ConsentState
import kotlinx.coroutines.flow.Flow

/** Reads/writes user preferences. */
class SettingsRepository(
    private val store: AppPreferencesDataStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * The store's flow is exposed as is, with no mapping or caching here.
     */
    val preferences: Flow<AppPreferences> = store.preferences

    /**
     * Stamps acceptance with the injected clock, so tests can supply a fixed time.
     */
    suspend fun acceptTerms() = store.acceptTerms(clock())
    suspend fun completeOnboarding() = store.completeOnboarding(clock())
    /**
     * Unlike `completeOnboarding`, this records the caller's terms-acceptance time instead of the
     * clock's current time.
     */
    suspend fun adoptOnboarding(termsAcceptedAt: Long) = store.completeOnboarding(termsAcceptedAt)

    /**
     * Clears the session and marks onboarding as not complete again.
     */
    suspend fun signOut() {
        // The session is cleared first and onboarding is reset second; these are two separate
        // store calls.
        store.clearSession()
        store.setOnboardingComplete(false)
    }
    suspend fun setProfileName(name: String) = store.setProfileName(name)
    /** Stores the latest check-in mood. */
    suspend fun setLastMood(mood: String) = store.setLastMood(mood)
    suspend fun setCameraConsent(state: ConsentState) = store.setCameraConsent(state)
    suspend fun setPresenceConsent(state: ConsentState) = store.setPresenceConsent(state)
    suspend fun setVisualAnalysisConsent(state: ConsentState) = store.setVisualAnalysisConsent(state)
    suspend fun setTtsVoice(name: String?) = store.setTtsVoice(name)
    suspend fun setTtsRate(rate: Float) = store.setTtsRate(rate)
    suspend fun setMicrophoneConsent(state: ConsentState) = store.setMicrophoneConsent(state)
    suspend fun setSpokenResponses(enabled: Boolean) = store.setSpokenResponses(enabled)
    suspend fun setHandsFree(enabled: Boolean) = store.setHandsFree(enabled)
    suspend fun setAutoSendDictation(enabled: Boolean) = store.setAutoSendDictation(enabled)
    suspend fun setPrivateMode(enabled: Boolean) = store.setPrivateMode(enabled)
    suspend fun setDemoMode(enabled: Boolean) = store.setDemoMode(enabled)
    /** Records locally when notifications were cleared. */
    suspend fun clearNotifications() = store.setNotificationsClearedAt(clock())
    /**
     * The URL is forwarded without any validation in this class.
     */
    suspend fun setApiBaseUrlOverride(url: String) = store.setApiBaseUrlOverride(url)
    suspend fun setReduceMotion(enabled: Boolean) = store.setReduceMotion(enabled)
    suspend fun setHighContrast(enabled: Boolean) = store.setHighContrast(enabled)
    suspend fun clearPersonalData() = store.clearPersonalData()
}
