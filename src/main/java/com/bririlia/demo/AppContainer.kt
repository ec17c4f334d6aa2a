package com.bririlia.demo

import android.app.Application
import com.bririlia.demo.data.account.AccountBinding
import com.bririlia.demo.data.account.AccountIdentityProvider
import com.bririlia.demo.data.account.PendingConfigurationProvider
import com.bririlia.demo.data.account.ProfileScope
import com.bririlia.demo.data.local.db.BririLiaDatabase
import com.bririlia.demo.data.local.preferences.AppPreferencesDataStore
import com.bririlia.demo.data.network.BririLiaApiClient
import com.bririlia.demo.data.repository.AccountRepository
import com.bririlia.demo.data.repository.ActivityRepository
import com.bririlia.demo.data.repository.ApiConversationRemote
import com.bririlia.demo.data.repository.ConversationRepository
import com.bririlia.demo.data.repository.ExposureRepository
import com.bririlia.demo.data.repository.JournalRepository
import com.bririlia.demo.data.repository.NeuroIaRepository
import com.bririlia.demo.data.repository.SettingsRepository
import com.bririlia.demo.data.repository.SupportRepository
import com.bririlia.demo.data.repository.VisionRepository
import com.bririlia.demo.feature.camera.OnDevicePresenceVisionProvider
import com.bririlia.demo.feature.camera.VisionProvider

/**
 * Simple, explicit dependency composition (no DI framework). The preferences
 * store and the local database are profile-scoped: each profile gets its own
 * preferences store and its own Room database.
 */
class AppContainer(
    private val application: Application,
    val profile: ProfileScope = ProfileScope.Anonymous,
    /**
     * Who supplies the token for the authenticated HTTP transport. Ignored for
     * anonymous profiles; a signed-in profile without one falls back to
     * [PendingConfigurationProvider].
     */
    identity: AccountIdentityProvider? = null,
) {
    /**
     * Anonymous profiles never carry an identity, even when one is passed in, so their API client
     * is built without an account binding.
     */
    private val accountIdentity: AccountIdentityProvider? =
        if (profile.isAnonymous) null else (identity ?: PendingConfigurationProvider)

    /**
     * Created on first access, so a container that never reads settings never opens this profile's
     * preferences store.
     */
    val preferencesStore: AppPreferencesDataStore by lazy {
        AppPreferencesDataStore.forProfile(application, profile)
    }

    /**
     * Held as a Lazy rather than a delegate so close() can ask isInitialized() without opening the
     * database.
     */
    private val databaseHolder = lazy { BririLiaDatabase.create(application, profile.databaseName) }

    /**
     * One client per container, shared by every remote-backed repository below; its token binding
     * is keyed to this profile.
     */
    val apiClient: BririLiaApiClient by lazy {
        BririLiaApiClient(
            preferences = preferencesStore,
            account = accountIdentity?.let { AccountBinding(provider = it, ownerKey = profile.key) },
        )
    }
    val settings: SettingsRepository by lazy { SettingsRepository(preferencesStore) }
    val account: AccountRepository by lazy { AccountRepository(apiClient) }
    val neuroIa: NeuroIaRepository by lazy { NeuroIaRepository(apiClient) }
    val vision: VisionRepository by lazy { VisionRepository(apiClient) }

    val conversations: ConversationRepository by lazy {
        ConversationRepository(
            dao = database.chatDao(),
            // Anonymous profiles get no remote; their conversations stay local.
            remote = if (profile.isAnonymous) null else ApiConversationRemote(apiClient),
        )
    }

    val journal: JournalRepository by lazy { JournalRepository(database.journalDao()) }

    val exposure: ExposureRepository by lazy { ExposureRepository(database.exposureDao()) }

    val activities: ActivityRepository by lazy { ActivityRepository(database.activityDao(), database.journalDao()) }

    val support: SupportRepository by lazy {
        SupportRepository(apiClient, database.supportRequestDao())
    }

    /** The on-device presence provider. */
    fun visionProvider(): VisionProvider = OnDevicePresenceVisionProvider()

    /** The profile's Room database. */
    val database: BririLiaDatabase get() = databaseHolder.value

    /** Close this profile's database, if it was ever opened. */
    fun close() {
        // Skipping an unopened holder avoids creating a database only to close it.
        if (databaseHolder.isInitialized()) databaseHolder.value.close()
    }

    /** Deletes the personal data held in every local store of this profile. */
    suspend fun deleteAllPersonalData() {
        // Each repository is created on first use, so this opens the database and the preferences
        // store if they are not open yet.
        journal.deleteAll()
        conversations.deleteAll()
        activities.deleteAll()
        support.deleteAllLocal()
        exposure.reset()
        settings.clearPersonalData()
    }
}
