/*
 * Implements GroupInfoDao on a Room database, with every query scoped to one myKey and mode pair.
 * Writes use an insert adapter that replaces rows by id, reads come back as a Flow that re-runs
 * its query whenever the table changes, and deletes remove either all rows for the pair or only
 * those whose ids a given list does not contain. replaceGroups runs the interface's own body
 * inside one transaction, so every write it makes through this DAO commits or rolls back together.
 */
package com.example.riverpilot.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class GroupInfoDao_Impl(
  __db: RoomDatabase,
) : GroupInfoDao {
  private val __db: RoomDatabase

  /**
   * Builds one INSERT OR REPLACE statement per entity, so a row whose id already exists is
   * overwritten rather than causing a constraint failure.
   */
  private val __insertAdapterOfGroupInfoEntity: EntityInsertAdapter<GroupInfoEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupInfoEntity = object : EntityInsertAdapter<GroupInfoEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `kanal77_infos` (`id`,`myKey`,`mode`,`name`,`description`,`ownerKey`,`ownerName`,`joinPolicy`,`memberCount`,`myRole`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 10 must follow the column order in the query above; a reordered column
      // list would store values in the wrong fields.
      protected override fun bind(statement: SQLiteStatement, entity: GroupInfoEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.myKey)
        statement.bindText(3, entity.mode)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.description)
        statement.bindText(6, entity.ownerKey)
        statement.bindText(7, entity.ownerName)
        statement.bindText(8, entity.joinPolicy)
        // SQLite integers are bound as Long, so the Int count is widened here and narrowed again
        // when read.
        statement.bindLong(9, entity.memberCount.toLong())
        statement.bindText(10, entity.myRole)
      }
    }
  }

  /**
   * Runs as a writable call inside a transaction, so either the whole list is inserted or none of
   * it is.
   */
  public override suspend fun upsertAll(groups: List<GroupInfoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupInfoEntity.insert(_connection, groups)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun replaceGroups(
    myKey: String,
    mode: String,
    groups: List<GroupInfoEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    super@GroupInfoDao_Impl.replaceGroups(myKey, mode, groups)
  }

  /**
   * The Flow watches the table name, so any write to it re-runs this query and emits the new list
   * for the same myKey and mode, sorted by name.
   */
  public override fun groupsFlow(myKey: String, mode: String): Flow<List<GroupInfoEntity>> {
    val _sql: String = "SELECT * FROM kanal77_infos WHERE myKey = ? AND mode = ? ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("kanal77_infos"), object : Function1<SQLiteConnection, List<GroupInfoEntity>> {
      public override fun invoke(_connection: SQLiteConnection): List<GroupInfoEntity> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          var _argIndex: Int = 1
          _stmt.bindText(_argIndex, myKey)
          _argIndex = 2
          _stmt.bindText(_argIndex, mode)
          // The column positions are resolved by name once per run because the query uses SELECT
          // *. Any missing column throws before rows are read.
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfMyKey: Int = getColumnIndexOrThrow(_stmt, "myKey")
          val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
          val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
          val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
          val _columnIndexOfOwnerKey: Int = getColumnIndexOrThrow(_stmt, "ownerKey")
          val _columnIndexOfOwnerName: Int = getColumnIndexOrThrow(_stmt, "ownerName")
          val _columnIndexOfJoinPolicy: Int = getColumnIndexOrThrow(_stmt, "joinPolicy")
          val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
          val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
          val _result: MutableList<GroupInfoEntity> = mutableListOf()
          while (_stmt.step()) {
            val _item: GroupInfoEntity
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpMyKey: String
            _tmpMyKey = _stmt.getText(_columnIndexOfMyKey)
            val _tmpMode: String
            _tmpMode = _stmt.getText(_columnIndexOfMode)
            val _tmpName: String
            _tmpName = _stmt.getText(_columnIndexOfName)
            val _tmpDescription: String
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
            val _tmpOwnerKey: String
            _tmpOwnerKey = _stmt.getText(_columnIndexOfOwnerKey)
            val _tmpOwnerName: String
            _tmpOwnerName = _stmt.getText(_columnIndexOfOwnerName)
            val _tmpJoinPolicy: String
            _tmpJoinPolicy = _stmt.getText(_columnIndexOfJoinPolicy)
            val _tmpMemberCount: Int
            // Values outside the Int range wrap when narrowed.
            _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
            val _tmpMyRole: String
            _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
            _item = GroupInfoEntity(_tmpId,_tmpMyKey,_tmpMode,_tmpName,_tmpDescription,_tmpOwnerKey,_tmpOwnerName,_tmpJoinPolicy,_tmpMemberCount,_tmpMyRole)
            _result.add(_item)
          }
          // The statement is closed in finally even when a read throws, so no prepared statement
          // outlives the query.
          return _result
        } finally {
          _stmt.close()
        }
      }
    })
  }

  /**
   * Keeps only the rows whose ids appear in serverIds. For example, ids ["a","b"] build "... AND
   * id NOT IN (?,?)", with "a" bound at 3 and "b" at 4.
   */
  public override suspend fun deleteMissing(
    myKey: String,
    mode: String,
    serverIds: List<String>,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM kanal77_infos WHERE myKey = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND mode = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND id NOT IN (")
    val _inputSize: Int = serverIds.size
    // Adds one comma-separated placeholder per id, so the SQL text varies with the list size and
    // is built on every call.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, myKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, mode)
      // Positions 1 and 2 hold myKey and mode, so the ids start at 3.
      _argIndex = 3
      for (_item: String in serverIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // A single step runs the DELETE. It returns no rows, so the result is not checked.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row for this myKey and mode, whatever its id.
   */
  public override suspend fun deleteAll(myKey: String, mode: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM kanal77_infos WHERE myKey = ? AND mode = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, myKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, mode)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * This DAO needs no type converters, since every column is stored as text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
