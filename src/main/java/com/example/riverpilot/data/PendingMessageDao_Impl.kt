/*
 * Implements PendingMessageDao on the table pending_messages, which serves as an outbox of
 * messages waiting to be synced. Each method runs its SQL through performSuspending on the
 * RoomDatabase passed in. A row keeps coming back from getPending until markSynced sets its synced
 * flag, and deleteSynced removes only rows marked that way, so markSynced must run before a row
 * can be cleared.
 */
package com.example.riverpilot.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "REDUNDANT_NULLABLE")
public class PendingMessageDao_Impl(
  __db: RoomDatabase,
) : PendingMessageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPendingMessage: EntityInsertAdapter<PendingMessage>
  init {
    this.__db = __db
    // Built once in init and reused by every insert call, so the INSERT text stays fixed for the
    // object's life.
    this.__insertAdapterOfPendingMessage = object : EntityInsertAdapter<PendingMessage>() {
      // OR REPLACE, as the DAO declares: inserting a message under an existing localId replaces
      // the stored row, its text and its synced flag.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_messages` (`localId`,`chatType`,`targetId`,`text`,`category`,`lat`,`lon`,`myKey`,`createdAt`,`synced`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 10 follow the column order in createQuery; swapping two binds would
      // store values under the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: PendingMessage) {
        statement.bindText(1, entity.localId)
        statement.bindText(2, entity.chatType)
        statement.bindText(3, entity.targetId)
        statement.bindText(4, entity.text)
        statement.bindText(5, entity.category)
        statement.bindDouble(6, entity.lat)
        statement.bindDouble(7, entity.lon)
        statement.bindText(8, entity.myKey)
        statement.bindLong(9, entity.createdAt)
        // SQLite has no boolean type, so synced is stored as an integer: true binds 1 and false
        // binds 0, which matches the synced = 0 and synced = 1 tests in the queries below.
        val _tmp: Int = if (entity.synced) 1 else 0
        statement.bindLong(10, _tmp.toLong())
      }
    }
  }

  public override suspend fun insert(msg: PendingMessage): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPendingMessage.insert(_connection, msg)
  }

  public override suspend fun getPending(): List<PendingMessage> {
    // Returns only rows not yet marked, oldest first: rows with createdAt 300, 100 and 200 come
    // back as 100, 200, 300. An empty table gives an empty list.
    val _sql: String = "SELECT * FROM pending_messages WHERE synced = 0 ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name in the SELECT * result, and a missing column throws
        // instead of reading the wrong one.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfChatType: Int = getColumnIndexOrThrow(_stmt, "chatType")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfMyKey: Int = getColumnIndexOrThrow(_stmt, "myKey")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _result: MutableList<PendingMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingMessage
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpChatType: String
          _tmpChatType = _stmt.getText(_columnIndexOfChatType)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpMyKey: String
          _tmpMyKey = _stmt.getText(_columnIndexOfMyKey)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          // Any nonzero stored value reads as true, so only 0 counts as unsynced, in step with the
          // WHERE clause above.
          _tmpSynced = _tmp != 0
          _item = PendingMessage(_tmpLocalId,_tmpChatType,_tmpTargetId,_tmpText,_tmpCategory,_tmpLat,_tmpLon,_tmpMyKey,_tmpCreatedAt,_tmpSynced)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markSynced(id: String): Unit {
    // An id with no matching row updates nothing and raises no error; marking a row that is
    // already synced leaves it at 1.
    val _sql: String = "UPDATE pending_messages SET synced = 1 WHERE localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteSynced(): Unit {
    // Removes every row marked by markSynced in one statement; rows still at 0 stay queued.
    val _sql: String = "DELETE FROM pending_messages WHERE synced = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to a String, Double or Long, or to a Boolean bound
     * as an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
