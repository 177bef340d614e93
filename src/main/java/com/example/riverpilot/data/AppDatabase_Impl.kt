/*
 * Backs the app's Room database with seven tables and seven DAO objects. Room opens the file
 * through the delegate from createOpenDelegate. On a fresh file, createAllTables builds the schema
 * and stores the identity hash. On an existing file, onValidateSchema compares each table's
 * expected columns and indices with what the file actually holds. Every method that lists tables
 * names the same seven, so adding or renaming a table means changing createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables together. DAO
 * implementations are built on first request and reused after that.
 */
package com.example.riverpilot.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.example.riverpilot.riverinfo.data.PendingRiReportDao
import com.example.riverpilot.riverinfo.data.PendingRiReportDao_Impl
import com.example.riverpilot.riverinfo.data.RiReportTypeDao
import com.example.riverpilot.riverinfo.data.RiReportTypeDao_Impl
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is wrapped in Kotlin's lazy, which synchronizes first access by default. Concurrent
   * first calls to telemetryDao() therefore still create a single TelemetryDao_Impl bound to this
   * database, and the same holds for the six fields below.
   */
  private val _telemetryDao: Lazy<TelemetryDao> = lazy {
    TelemetryDao_Impl(this)
  }

  private val _pendingRiReportDao: Lazy<PendingRiReportDao> = lazy {
    PendingRiReportDao_Impl(this)
  }

  private val _pendingMessageDao: Lazy<PendingMessageDao> = lazy {
    PendingMessageDao_Impl(this)
  }

  private val _riReportTypeDao: Lazy<RiReportTypeDao> = lazy {
    RiReportTypeDao_Impl(this)
  }

  private val _chatMessageDao: Lazy<ChatMessageDao> = lazy {
    ChatMessageDao_Impl(this)
  }

  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _groupInfoDao: Lazy<GroupInfoDao> = lazy {
    GroupInfoDao_Impl(this)
  }

  /**
   * Builds the object Room consults while opening the file. It holds no state beyond the version
   * and hash literals, and each call returns a new delegate.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are schema version 6 and two identity hashes. The first hash is also the value
    // createAllTables writes into room_master_table, so the two literals must stay identical for a
    // freshly created file to carry the hash this delegate expects.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "e8df0b46b527d0b64599a71ae344d1d4", "f0d043a79ded8a88689091d0321f6501") {
      // Runs when Room creates the file fresh. IF NOT EXISTS keeps each statement harmless if a
      // table is already there. Types and NOT NULL flags here must agree with the TableInfo
      // entries in onValidateSchema, because later opens check the file against those.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The timestamp is the sole primary key, so two snapshots with the same timestamp cannot
        // coexist as separate rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `telemetry_snapshots` (`timestamp` INTEGER NOT NULL, `voltage` REAL NOT NULL, `currentAmps` REAL NOT NULL, `soc` REAL NOT NULL, `sonarDepthM` REAL NOT NULL, PRIMARY KEY(`timestamp`))")
        // No column has a default, so an insert that leaves any of these eight columns null is
        // rejected. The synced flag is stored as an INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_cs_reports` (`localId` TEXT NOT NULL, `typeId` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `description` TEXT NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `synced` INTEGER NOT NULL, PRIMARY KEY(`localId`))")
        // This table uses lat and lon, while pending_cs_reports uses lat and lng. Column names are
        // compared exactly, so the two spellings are not interchangeable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_messages` (`localId` TEXT NOT NULL, `chatType` TEXT NOT NULL, `targetId` TEXT NOT NULL, `text` TEXT NOT NULL, `category` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `myKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `synced` INTEGER NOT NULL, PRIMARY KEY(`localId`))")
        // Every value, including the active flag and the TTL and radius limits, is NOT NULL, and
        // the numeric settings are held as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ri_report_types` (`id` TEXT NOT NULL, `labelSr` TEXT NOT NULL, `labelEn` TEXT NOT NULL, `icon` TEXT NOT NULL, `color` TEXT NOT NULL, `defaultTtlMinutes` INTEGER NOT NULL, `maxTtlMinutes` INTEGER NOT NULL, `alertRadiusM` INTEGER NOT NULL, `minConfirmationsToShow` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `active` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // createdAt is TEXT here, while both pending tables store createdAt as INTEGER. The
        // validation block for this table also declares TEXT, so changing only one side makes
        // validation fail.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`id` TEXT NOT NULL, `chatKey` TEXT NOT NULL, `fromKey` TEXT NOT NULL, `toKey` TEXT NOT NULL, `groupId` TEXT NOT NULL, `senderName` TEXT NOT NULL, `text` TEXT NOT NULL, `category` TEXT NOT NULL, `senderLat` REAL NOT NULL, `senderLon` REAL NOT NULL, `createdAt` TEXT NOT NULL, `readByMe` INTEGER NOT NULL, `readByOther` INTEGER NOT NULL, `readByRecipient` INTEGER NOT NULL, `reactionsJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // A non-unique index on chatKey. onValidateSchema expects exactly this index name and
        // column, so renaming it here without changing the matching TableInfo.Index breaks the
        // next open.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_chatKey` ON `chat_messages` (`chatKey`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`contactId` TEXT NOT NULL, `myKey` TEXT NOT NULL, `key` TEXT NOT NULL, `captain` TEXT NOT NULL, `vessel` TEXT NOT NULL, `registration` TEXT NOT NULL, `status` TEXT NOT NULL, `direction` TEXT NOT NULL, PRIMARY KEY(`contactId`))")
        // contactId alone is the key, so several contacts may share one myKey. The index only
        // speeds lookups by myKey and does not enforce uniqueness.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contacts_myKey` ON `contacts` (`myKey`)")
        // Composite primary key: a row is identified by id, myKey and mode together. For example,
        // (g1, k1, A) and (g1, k2, A) can both exist, but a second (g1, k1, A) cannot.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kanal77_infos` (`id` TEXT NOT NULL, `myKey` TEXT NOT NULL, `mode` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `ownerKey` TEXT NOT NULL, `ownerName` TEXT NOT NULL, `joinPolicy` TEXT NOT NULL, `memberCount` INTEGER NOT NULL, `myRole` TEXT NOT NULL, PRIMARY KEY(`id`, `myKey`, `mode`))")
        // Room's own bookkeeping table, which holds the identity hash that is compared with the
        // delegate's on later opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed primary key 42 keeps exactly one row, so running this
        // again overwrites the stored hash instead of adding a row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e8df0b46b527d0b64599a71ae344d1d4')")
      }

      // Drops the seven app tables. SQLite removes their indices with them, and room_master_table
      // is left untouched.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `telemetry_snapshots`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_cs_reports`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `ri_report_types`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `kanal77_infos`")
      }

      // Left empty, so a new file starts with no rows at all. For example, ri_report_types is
      // empty until something inserts into it.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Hooks the tracker from createInvalidationTracker into the opened connection, so writes to
      // the tracked tables can reach observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS sync triggers before any migration runs.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables one at a time in a fixed order and returns at the first mismatch. A
      // failure message therefore describes only one table even if several differ, and success
      // requires all seven to match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // LinkedHashMap keeps insertion order, so the Expected text lists columns in declaration
        // order. Map equality ignores order, so the comparison does not depend on it.
        val _columnsTelemetrySnapshots: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The Column arguments are name, declared type, not-null flag, primary-key position,
        // default value and origin. Position 1 marks the first key column and 0 marks a column
        // outside the key, which matches PRIMARY KEY(`timestamp`).
        _columnsTelemetrySnapshots.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetrySnapshots.put("voltage", TableInfo.Column("voltage", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetrySnapshots.put("currentAmps", TableInfo.Column("currentAmps", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetrySnapshots.put("soc", TableInfo.Column("soc", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetrySnapshots.put("sonarDepthM", TableInfo.Column("sonarDepthM", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty, so this table must have no foreign keys and no indices. An index
        // added to the file by other means makes the comparison fail.
        val _foreignKeysTelemetrySnapshots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTelemetrySnapshots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTelemetrySnapshots: TableInfo = TableInfo("telemetry_snapshots",
            _columnsTelemetrySnapshots, _foreignKeysTelemetrySnapshots, _indicesTelemetrySnapshots)
        // read queries the live file for this table's columns, foreign keys and indices through
        // the connection, producing a TableInfo that can be compared with the one built above.
        val _existingTelemetrySnapshots: TableInfo = read(connection, "telemetry_snapshots")
        // Equality covers the table name, the column map, foreign keys and indices. A single
        // differing type, not-null flag or key position is enough to fail.
        if (!_infoTelemetrySnapshots.equals(_existingTelemetrySnapshots)) {
          // The message names the table and its entity class, then prints the expected and found
          // descriptions. trimMargin strips the leading | from each line so the text lines up.
          return RoomOpenDelegate.ValidationResult(false, """
              |telemetry_snapshots(com.example.riverpilot.data.TelemetrySnapshot).
              | Expected:
              |""".trimMargin() + _infoTelemetrySnapshots + """
              |
              | Found:
              |""".trimMargin() + _existingTelemetrySnapshots)
        }
        // Same pattern for the table tied to PendingRiReport. localId is the only key column, and
        // createdAt and synced are INTEGER.
        val _columnsPendingCsReports: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPendingCsReports.put("localId", TableInfo.Column("localId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingCsReports.put("typeId", TableInfo.Column("typeId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingCsReports.put("lat", TableInfo.Column("lat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingCsReports.put("lng", TableInfo.Column("lng", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingCsReports.put("description", TableInfo.Column("description", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingCsReports.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingCsReports.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingCsReports.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingCsReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingCsReports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingCsReports: TableInfo = TableInfo("pending_cs_reports",
            _columnsPendingCsReports, _foreignKeysPendingCsReports, _indicesPendingCsReports)
        val _existingPendingCsReports: TableInfo = read(connection, "pending_cs_reports")
        if (!_infoPendingCsReports.equals(_existingPendingCsReports)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_cs_reports(com.example.riverpilot.riverinfo.data.PendingRiReport).
              | Expected:
              |""".trimMargin() + _infoPendingCsReports + """
              |
              | Found:
              |""".trimMargin() + _existingPendingCsReports)
        }
        // Ten expected columns for pending_messages, with localId as the only key. The INTEGER
        // createdAt here must stay distinct from the TEXT createdAt expected in chat_messages.
        val _columnsPendingMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPendingMessages.put("localId", TableInfo.Column("localId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessages.put("chatType", TableInfo.Column("chatType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessages.put("targetId", TableInfo.Column("targetId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessages.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessages.put("lat", TableInfo.Column("lat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessages.put("lon", TableInfo.Column("lon", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessages.put("myKey", TableInfo.Column("myKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingMessages.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingMessages: TableInfo = TableInfo("pending_messages", _columnsPendingMessages,
            _foreignKeysPendingMessages, _indicesPendingMessages)
        // Each block reads only its own table, so a table missing from the file produces an empty
        // description rather than matching.
        val _existingPendingMessages: TableInfo = read(connection, "pending_messages")
        if (!_infoPendingMessages.equals(_existingPendingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_messages(com.example.riverpilot.data.PendingMessage).
              | Expected:
              |""".trimMargin() + _infoPendingMessages + """
              |
              | Found:
              |""".trimMargin() + _existingPendingMessages)
        }
        // Eleven columns, all NOT NULL, with id as the key. The two TTL values, alert radius,
        // confirmation count, sort order and active flag are all INTEGER.
        val _columnsRiReportTypes: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRiReportTypes.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRiReportTypes.put("labelSr", TableInfo.Column("labelSr", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRiReportTypes.put("labelEn", TableInfo.Column("labelEn", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRiReportTypes.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRiReportTypes.put("color", TableInfo.Column("color", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRiReportTypes.put("defaultTtlMinutes", TableInfo.Column("defaultTtlMinutes",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiReportTypes.put("maxTtlMinutes", TableInfo.Column("maxTtlMinutes", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiReportTypes.put("alertRadiusM", TableInfo.Column("alertRadiusM", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // The column name is repeated inside Column because the map key and Column.name are
        // separate values. Both must equal the SQL column name.
        _columnsRiReportTypes.put("minConfirmationsToShow",
            TableInfo.Column("minConfirmationsToShow", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRiReportTypes.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiReportTypes.put("active", TableInfo.Column("active", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRiReportTypes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRiReportTypes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRiReportTypes: TableInfo = TableInfo("ri_report_types", _columnsRiReportTypes,
            _foreignKeysRiReportTypes, _indicesRiReportTypes)
        val _existingRiReportTypes: TableInfo = read(connection, "ri_report_types")
        if (!_infoRiReportTypes.equals(_existingRiReportTypes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ri_report_types(com.example.riverpilot.riverinfo.data.RiReportType).
              | Expected:
              |""".trimMargin() + _infoRiReportTypes + """
              |
              | Found:
              |""".trimMargin() + _existingRiReportTypes)
        }
        // Fifteen expected columns, with id as the only key. reactionsJson is plain TEXT, so the
        // database sees reactions only as one string per message.
        val _columnsChatMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsChatMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("chatKey", TableInfo.Column("chatKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("fromKey", TableInfo.Column("fromKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("toKey", TableInfo.Column("toKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("senderName", TableInfo.Column("senderName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("senderLat", TableInfo.Column("senderLat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("senderLon", TableInfo.Column("senderLon", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Declared TEXT to match createAllTables. A file whose createdAt column has INTEGER type
        // fails here.
        _columnsChatMessages.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("readByMe", TableInfo.Column("readByMe", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("readByOther", TableInfo.Column("readByOther", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("readByRecipient",
            TableInfo.Column("readByRecipient", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("reactionsJson", TableInfo.Column("reactionsJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index is non-unique, covers chatKey alone and is ascending. It has to match
        // the CREATE INDEX statement in createAllTables by name, column and order.
        _indicesChatMessages.add(TableInfo.Index("index_chat_messages_chatKey", false,
            listOf("chatKey"), listOf("ASC")))
        val _infoChatMessages: TableInfo = TableInfo("chat_messages", _columnsChatMessages,
            _foreignKeysChatMessages, _indicesChatMessages)
        val _existingChatMessages: TableInfo = read(connection, "chat_messages")
        if (!_infoChatMessages.equals(_existingChatMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_messages(com.example.riverpilot.data.ChatMessageEntity).
              | Expected:
              |""".trimMargin() + _infoChatMessages + """
              |
              | Found:
              |""".trimMargin() + _existingChatMessages)
        }
        // Eight expected columns, with contactId at key position 1 and every other column at 0.
        val _columnsContacts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsContacts.put("contactId", TableInfo.Column("contactId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("myKey", TableInfo.Column("myKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("key", TableInfo.Column("key", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("captain", TableInfo.Column("captain", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("vessel", TableInfo.Column("vessel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("registration", TableInfo.Column("registration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected non-unique ascending index on myKey, matching the CREATE INDEX in
        // createAllTables.
        _indicesContacts.add(TableInfo.Index("index_contacts_myKey", false, listOf("myKey"),
            listOf("ASC")))
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contacts(com.example.riverpilot.data.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        // Ten expected columns, three of them in the key.
        val _columnsKanal77Infos: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Positions 1, 2 and 3 on id, myKey and mode reproduce the order in PRIMARY KEY(`id`,
        // `myKey`, `mode`). Swapping two positions would describe a different key, and the file
        // would no longer match.
        _columnsKanal77Infos.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKanal77Infos.put("myKey", TableInfo.Column("myKey", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKanal77Infos.put("mode", TableInfo.Column("mode", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKanal77Infos.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKanal77Infos.put("description", TableInfo.Column("description", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKanal77Infos.put("ownerKey", TableInfo.Column("ownerKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKanal77Infos.put("ownerName", TableInfo.Column("ownerName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKanal77Infos.put("joinPolicy", TableInfo.Column("joinPolicy", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKanal77Infos.put("memberCount", TableInfo.Column("memberCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKanal77Infos.put("myRole", TableInfo.Column("myRole", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKanal77Infos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKanal77Infos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKanal77Infos: TableInfo = TableInfo("kanal77_infos", _columnsKanal77Infos,
            _foreignKeysKanal77Infos, _indicesKanal77Infos)
        val _existingKanal77Infos: TableInfo = read(connection, "kanal77_infos")
        if (!_infoKanal77Infos.equals(_existingKanal77Infos)) {
          // The message ties kanal77_infos to GroupInfoEntity, which is where to look when this
          // table's columns change.
          return RoomOpenDelegate.ValidationResult(false, """
              |kanal77_infos(com.example.riverpilot.data.GroupInfoEntity).
              | Expected:
              |""".trimMargin() + _infoKanal77Infos + """
              |
              | Found:
              |""".trimMargin() + _existingKanal77Infos)
        }
        // Reached only after all seven tables matched. The message is null because there is
        // nothing to report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty, so only the seven named tables themselves are observed, with no
   * shadow-table or view indirection.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // The same seven table names as in createAllTables. A table left out here would not notify
    // observers when it changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "telemetry_snapshots",
        "pending_cs_reports", "pending_messages", "ri_report_types", "chat_messages", "contacts",
        "kanal77_infos")
  }

  /**
   * Deletes rows from the seven tables while keeping the tables. The false flag tells performClear
   * there are no foreign keys to handle, consistent with the empty foreign-key sets in
   * onValidateSchema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "telemetry_snapshots", "pending_cs_reports", "pending_messages",
        "ri_report_types", "chat_messages", "contacts", "kanal77_infos")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing, so Room
   * can check those converters were supplied when the database is built. There is one entry for
   * each of the seven DAO accessors below.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TelemetryDao::class, TelemetryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingRiReportDao::class,
        PendingRiReportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingMessageDao::class,
        PendingMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RiReportTypeDao::class, RiReportTypeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatMessageDao::class, ChatMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupInfoDao::class, GroupInfoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no AutoMigrationSpec class has to be supplied.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Ignores the specs passed in and returns an empty list, so this class contributes no automatic
   * migrations toward version 6.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazily created instance. The first call builds it and later calls
   * return the same object.
   */
  public override fun telemetryDao(): TelemetryDao = _telemetryDao.value

  public override fun pendingRiReportDao(): PendingRiReportDao = _pendingRiReportDao.value

  public override fun pendingMessageDao(): PendingMessageDao = _pendingMessageDao.value

  public override fun riReportTypeDao(): RiReportTypeDao = _riReportTypeDao.value

  public override fun chatMessageDao(): ChatMessageDao = _chatMessageDao.value

  public override fun contactDao(): ContactDao = _contactDao.value

  /**
   * Like the other six accessors, this one needs no open transaction or connection to be called.
   * The DAO only uses the database when its own methods run.
   */
  public override fun groupInfoDao(): GroupInfoDao = _groupInfoDao.value
}
