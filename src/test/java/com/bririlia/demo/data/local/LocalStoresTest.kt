/*
 * Checks two local stores of the anonymous profile: the preferences behind SettingsRepository and
 * the Room database opened by BririLiaDatabase.create. The first test writes through the
 * repository and reads back through its preferences flow, showing that signOut resets onboarding
 * while clearPersonalData wipes demo mode and consents but keeps the installation id. The second
 * builds a version 1 SQLite file by hand and lets create open it, so the migrations up to version
 * 3 run against real rows.
 */
package com.bririlia.demo.data.local

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.bririlia.demo.data.account.ProfileScope
import com.bririlia.demo.data.local.db.BririLiaDatabase
import com.bririlia.demo.data.local.preferences.AppPreferencesDataStore
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.data.repository.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalStoresTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun preferencesRoundTripThroughTheProfileStore() = runBlocking {
        // The fixed clock makes completeOnboarding stamp termsAcceptedAt as 1_000. A second store
        // for the same profile reads the installation id before any write, for comparison after
        // the wipe.
        val settings = SettingsRepository(AppPreferencesDataStore.forProfile(app, ProfileScope.Anonymous), clock = { 1_000L })
        val store = AppPreferencesDataStore.forProfile(app, ProfileScope.Anonymous)
        val installation = store.installationId()
        settings.setDemoMode(true)
        settings.completeOnboarding()
        settings.setCameraConsent(ConsentState.GRANTED)
        settings.setMicrophoneConsent(ConsentState.DECLINED)
        // firstName keeps only the first word of the trimmed name, so the padded full name reads
        // back as its first word alone.
        settings.setProfileName("  Ana López ")
        var prefs = settings.preferences.first()
        assertTrue(prefs.demoMode)
        assertTrue(prefs.hasCompletedOnboarding)
        assertEquals(1_000L, prefs.termsAcceptedAt)
        assertEquals(ConsentState.GRANTED, prefs.cameraConsent)
        assertEquals(ConsentState.DECLINED, prefs.microphoneConsent)
        // A consent that was never set stays UNKNOWN.
        assertEquals(ConsentState.UNKNOWN, prefs.visualAnalysisConsent)
        assertEquals("Ana", prefs.firstName)

        // signOut clears the onboarding flag; the later clearPersonalData resets demo mode and
        // consents but leaves installationId as it was before any write.
        settings.signOut()
        assertFalse(settings.preferences.first().hasCompletedOnboarding)

        settings.clearPersonalData()
        prefs = settings.preferences.first()
        assertFalse(prefs.demoMode)
        assertEquals(ConsentState.UNKNOWN, prefs.cameraConsent)
        assertEquals(installation, prefs.installationId)
    }

    @Test
    fun versionOneDatabaseMigratesToThree() = runBlocking {
        val name = ProfileScope.Anonymous.databaseName
        // mkdirs makes sure the databases folder exists, because SQLite creates the database file
        // but not its parent directories.
        val file = app.getDatabasePath(name).apply { parentFile?.mkdirs() }
        // Version 1: the tables the migrations change, in their "before" state; the others as today.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            listOf(
                "CREATE TABLE `conversations` (`id` TEXT NOT NULL, `mode` TEXT NOT NULL, `summary` TEXT NOT NULL, " +
                    "`createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                "CREATE TABLE `chat_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversationId` TEXT NOT NULL, " +
                    "`role` TEXT NOT NULL, `content` TEXT NOT NULL, `origin` TEXT NOT NULL, `safetyLevel` TEXT NOT NULL, " +
                    "`safetyAction` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)",
                "CREATE TABLE `journal_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, " +
                    "`body` TEXT NOT NULL, `mood` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)",
                "CREATE TABLE `exposure_steps` (`id` TEXT NOT NULL, `routeId` TEXT NOT NULL, `level` INTEGER NOT NULL, " +
                    "`position` INTEGER NOT NULL, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `notes` TEXT, " +
                    "`startedAt` INTEGER, `completedAt` INTEGER, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                "CREATE TABLE `activity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, " +
                    "`completedAt` INTEGER NOT NULL, `feeling` TEXT, `comment` TEXT)",
                "CREATE TABLE `support_requests` (`requestId` TEXT NOT NULL, `topic` TEXT NOT NULL, `contactMethod` TEXT NOT NULL, " +
                    "`status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`requestId`))",
                "INSERT INTO conversations VALUES ('c1', 'GENERAL_SUPPORT', '', 1, 3)",
                "INSERT INTO chat_messages (conversationId, role, content, origin, safetyLevel, safetyAction, createdAt) " +
                    "VALUES ('c1', 'USER', 'Hola, hoy estoy nervioso', 'PERSON', 'NORMAL', 'NONE', 1)",
                "INSERT INTO chat_messages (conversationId, role, content, origin, safetyLevel, safetyAction, createdAt) " +
                    "VALUES ('c1', 'ASSISTANT', 'Te escucho', 'MODEL', 'NORMAL', 'NONE', 2)",
            ).forEach(v1::execSQL)
            // Setting version writes SQLite's user_version, which Room reads to choose which
            // migrations to run when create opens this file.
            v1.version = 1
        }

        // create opens the same file by the profile's database name, so the migrations run here
        // against the conversation and two messages written above.
        val db = BririLiaDatabase.create(app, name)
        try {
            val dao = db.chatDao()
            val conversation = dao.conversation("c1")!!
            // The migrated conversation takes its first message as its title and is marked
            // LOCAL_ONLY. Each message gets status SENT, an empty sources list and its own
            // 36-character id, the length of a canonical UUID string. Copying a message with id 0
            // leaves the row key to be generated, so only the unique index can reject it, and the
            // -1 shows it did.
            assertEquals("Hola, hoy estoy nervioso", conversation.title)
            assertEquals("LOCAL_ONLY", conversation.remoteState)
            val messages = dao.messages("c1")
            assertEquals(listOf("SENT", "SENT"), messages.map { it.status })
            assertEquals(listOf("[]", "[]"), messages.map { it.sourcesJson })
            assertNotEquals(messages[0].messageId, messages[1].messageId)
            assertTrue(messages.all { it.messageId.length == 36 })
            // The unique index built by 1→2 is the one the entity declares: a repeat is skipped.
            assertEquals(-1L, dao.insertIfMissing(messages[1].copy(id = 0)))
        } finally {
            // Closing in finally releases the file even when an assertion above fails.
            db.close()
        }
    }
}
