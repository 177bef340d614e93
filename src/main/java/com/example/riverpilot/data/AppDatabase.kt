/*
 * Defines the app's Room database at schema version 6 and hands out one shared instance of it.
 * Callers get DAOs from the instance that getInstance returns, and that instance is built once,
 * under a lock, from the application context. Room chains the listed migrations to upgrade a
 * database at any version from 1 to 5. Each migration adds tables or indexes with IF NOT EXISTS,
 * so an object that already exists is left as it is. Schema export is off.
 */
package com.example.riverpilot.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.example.riverpilot.riverinfo.data.PendingRiReport
import com.example.riverpilot.riverinfo.data.PendingRiReportDao
import com.example.riverpilot.riverinfo.data.RiReportType
import com.example.riverpilot.riverinfo.data.RiReportTypeDao

// ── Database ──────────────────────────────────────────────────────────────────

@Database(
    entities = [TelemetrySnapshot::class, PendingRiReport::class, PendingMessage::class, RiReportType::class,
        ChatMessageEntity::class, ContactEntity::class, GroupInfoEntity::class],
    version = 6, exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pendingMessageDao(): PendingMessageDao
    abstract fun pendingRiReportDao(): PendingRiReportDao
    abstract fun riReportTypeDao(): RiReportTypeDao
    abstract fun chatMessageDao(): ChatMessageDao
    abstract fun contactDao(): ContactDao
    abstract fun groupInfoDao(): GroupInfoDao
    abstract fun telemetryDao(): TelemetryDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * Version 1 to 2 adds pending_cs_reports. Its defaults mean that a row inserted without
         * description, source, createdAt or synced gets '', 'touch', 0 and 0.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS pending_cs_reports (
                        localId TEXT NOT NULL PRIMARY KEY,
                        typeId TEXT NOT NULL,
                        lat REAL NOT NULL,
                        lng REAL NOT NULL,
                        description TEXT NOT NULL DEFAULT '',
                        source TEXT NOT NULL DEFAULT 'touch',
                        createdAt INTEGER NOT NULL DEFAULT 0,
                        synced INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
            }
        }

        /**
         * Version 2 to 3 adds pending_messages. Only createdAt and synced have defaults, both 0,
         * so every other column must be supplied on insert.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS pending_messages (
                        localId TEXT NOT NULL PRIMARY KEY,
                        chatType TEXT NOT NULL,
                        targetId TEXT NOT NULL,
                        text TEXT NOT NULL,
                        category TEXT NOT NULL,
                        lat REAL NOT NULL,
                        lon REAL NOT NULL,
                        myKey TEXT NOT NULL,
                        createdAt INTEGER NOT NULL DEFAULT 0,
                        synced INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
            }
        }

        /**
         * Version 3 to 4 adds ri_report_types, where every column except id has a default. For
         * example, a row with only an id gets defaultTtlMinutes 240, maxTtlMinutes 2880,
         * alertRadiusM 500 and active 1.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS ri_report_types (
                        id TEXT NOT NULL PRIMARY KEY,
                        labelSr TEXT NOT NULL DEFAULT '',
                        labelEn TEXT NOT NULL DEFAULT '',
                        icon TEXT NOT NULL DEFAULT '⚠️',
                        color TEXT NOT NULL DEFAULT '#FF6B35',
                        defaultTtlMinutes INTEGER NOT NULL DEFAULT 240,
                        maxTtlMinutes INTEGER NOT NULL DEFAULT 2880,
                        alertRadiusM INTEGER NOT NULL DEFAULT 500,
                        minConfirmationsToShow INTEGER NOT NULL DEFAULT 0,
                        sortOrder INTEGER NOT NULL DEFAULT 99,
                        active INTEGER NOT NULL DEFAULT 1
                    )
                """.trimIndent())
            }
        }

        /**
         * Version 4 to 5 adds chat_messages with no column defaults, so every value must be given.
         * createdAt is TEXT here, while the earlier tables store it as INTEGER.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS chat_messages (
                        id TEXT NOT NULL PRIMARY KEY,
                        chatKey TEXT NOT NULL,
                        fromKey TEXT NOT NULL,
                        toKey TEXT NOT NULL,
                        groupId TEXT NOT NULL,
                        senderName TEXT NOT NULL,
                        text TEXT NOT NULL,
                        category TEXT NOT NULL,
                        senderLat REAL NOT NULL,
                        senderLon REAL NOT NULL,
                        createdAt TEXT NOT NULL,
                        readByMe INTEGER NOT NULL,
                        readByOther INTEGER NOT NULL,
                        readByRecipient INTEGER NOT NULL,
                        reactionsJson TEXT NOT NULL
                    )
                """.trimIndent())
                // The name follows Room's default index_<table>_<column> pattern for an index on
                // chatKey.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_chat_messages_chatKey ON chat_messages(chatKey)")
            }
        }

        /**
         * Version 5 to 6 adds two tables, contacts and kanal77_infos, plus an index on
         * contacts.myKey.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS contacts (
                        contactId TEXT NOT NULL PRIMARY KEY,
                        myKey TEXT NOT NULL,
                        key TEXT NOT NULL,
                        captain TEXT NOT NULL,
                        vessel TEXT NOT NULL,
                        registration TEXT NOT NULL,
                        status TEXT NOT NULL,
                        direction TEXT NOT NULL
                    )
                """.trimIndent())
                database.execSQL("CREATE INDEX IF NOT EXISTS index_contacts_myKey ON contacts(myKey)")

                // The composite primary key lets the same id appear once for each myKey and mode
                // pair. Inserting a repeated (id, myKey, mode) triple breaks the key.
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS kanal77_infos (
                        id TEXT NOT NULL,
                        myKey TEXT NOT NULL,
                        mode TEXT NOT NULL,
                        name TEXT NOT NULL,
                        description TEXT NOT NULL,
                        ownerKey TEXT NOT NULL,
                        ownerName TEXT NOT NULL,
                        joinPolicy TEXT NOT NULL,
                        memberCount INTEGER NOT NULL,
                        myRole TEXT NOT NULL,
                        PRIMARY KEY (id, myKey, mode)
                    )
                """.trimIndent())
            }
        }

        /**
         * Double-checked locking: once the instance is set, the fast path returns it without
         * locking. The second null check inside the lock stops two threads that both saw null from
         * each building a database.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Using applicationContext keeps the singleton from holding on to an Activity. The
                // database file is named riverpilot_db.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "riverpilot_db"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
