/*
 * Defines the Room database over six entity tables at schema version 3, with one DAO accessor per
 * feature area. Its companion object holds the upgrade steps from versions 1 and 2 and two
 * factories. create opens a named database file with those steps registered, while inMemory builds
 * a store that lives only as long as the instance.
 */
package com.bririlia.demo.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        ConversationEntity::class,
        ChatMessageEntity::class,
        JournalEntryEntity::class,
        ExposureStepEntity::class,
        ActivityEntity::class,
        SupportRequestEntity::class
    ],
    version = 3,
    exportSchema = true
)
abstract class BririLiaDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
    abstract fun journalDao(): JournalDao
    abstract fun exposureDao(): ExposureDao
    abstract fun activityDao(): ActivityDao
    abstract fun supportRequestDao(): SupportRequestDao

    companion object {
        /**
         * Default file name used by create when no other name is passed.
         */
        const val NAME = "bririlia.db"

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a non-null default when it adds a NOT NULL column, so existing
                // conversations get an empty title and the LOCAL_ONLY state.
                db.execSQL("ALTER TABLE `conversations` ADD COLUMN `title` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `conversations` ADD COLUMN `remoteState` TEXT NOT NULL DEFAULT 'LOCAL_ONLY'")
                db.execSQL("ALTER TABLE `conversations` ADD COLUMN `deletedAt` INTEGER")
                db.execSQL("ALTER TABLE `chat_messages` ADD COLUMN `messageId` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `chat_messages` ADD COLUMN `status` TEXT NOT NULL DEFAULT 'SENT'")
                db.execSQL("ALTER TABLE `chat_messages` ADD COLUMN `replyTo` TEXT")
                // Backfill existing messages with random version-4 UUIDs
                db.execSQL(
                    "UPDATE `chat_messages` SET `messageId` = " +
                        "lower(hex(randomblob(4))) || '-' || lower(hex(randomblob(2))) || '-4' || " +
                        "substr(lower(hex(randomblob(2))), 2) || '-' || " +
                        "substr('89ab', 1 + (abs(random()) % 4), 1) || substr(lower(hex(randomblob(2))), 2) || '-' || " +
                        "lower(hex(randomblob(6))) WHERE `messageId` = ''"
                )
                // This must come after the backfill, because before it every existing row holds ''
                // and the unique index could not be built.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_chat_messages_messageId` " +
                        "ON `chat_messages` (`messageId`)"
                )
                // Title each conversation after its first user message
                db.execSQL(
                    "UPDATE `conversations` SET `title` = COALESCE(" +
                        "(SELECT substr(`content`, 1, 60) FROM `chat_messages` " +
                        "WHERE `chat_messages`.`conversationId` = `conversations`.`id` " +
                        "AND `role` = 'USER' ORDER BY `createdAt`, `id` LIMIT 1), '')"
                )
            }
        }

        /**
         * Existing messages receive an empty JSON array as their sources.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `chat_messages` ADD COLUMN `sourcesJson` TEXT NOT NULL DEFAULT '[]'")
            }
        }

        /**
         * Both migrations are registered, so Room upgrades a version-1 file by running 1→2 and
         * then 2→3. The application context keeps the database from holding onto an activity.
         */
        fun create(context: Context, name: String = NAME): BririLiaDatabase =
            Room.databaseBuilder(context.applicationContext, BririLiaDatabase::class.java, name)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .build()

        /**
         * Contents are lost when the instance is closed, and main-thread queries are allowed even
         * though Room otherwise rejects them.
         */
        fun inMemory(context: Context): BririLiaDatabase =
            Room.inMemoryDatabaseBuilder(
                context.applicationContext,
                BririLiaDatabase::class.java
            ).allowMainThreadQueries().build()
    }
}
