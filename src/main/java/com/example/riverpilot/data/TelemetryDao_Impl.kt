/*
 * Implements TelemetryDao over a RoomDatabase by binding and stepping SQLite statements directly.
 * Insert and deleteOlderThan run through performSuspending on a writable connection inside a
 * transaction. The two reads are wrapped in createFlow, registered on telemetry_snapshots, so they
 * run again whenever that table is invalidated. Each query prepares a statement, resolves column
 * indexes by name, builds TelemetrySnapshot objects in constructor order, and closes the statement
 * in a finally block. The insert adapter is built once in init and reused by every insert.
 */
package com.example.riverpilot.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class TelemetryDao_Impl(
  __db: RoomDatabase,
) : TelemetryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTelemetrySnapshot: EntityInsertAdapter<TelemetrySnapshot>
  init {
    this.__db = __db
    // INSERT OR REPLACE carries the DAO's REPLACE conflict strategy, so a row with the same
    // timestamp is replaced rather than raising a constraint error.
    this.__insertAdapterOfTelemetrySnapshot = object : EntityInsertAdapter<TelemetrySnapshot>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `telemetry_snapshots` (`timestamp`,`voltage`,`currentAmps`,`soc`,`sonarDepthM`) VALUES (?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list in createQuery, so index 1 is
      // timestamp and index 5 is sonarDepthM. Reordering one side without the other would store
      // values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: TelemetrySnapshot) {
        statement.bindLong(1, entity.timestamp)
        statement.bindDouble(2, entity.voltage)
        statement.bindDouble(3, entity.currentAmps)
        statement.bindDouble(4, entity.soc)
        statement.bindDouble(5, entity.sonarDepthM)
      }
    }
  }

  public override suspend fun insert(snapshot: TelemetrySnapshot): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTelemetrySnapshot.insertAndReturnId(_connection, snapshot)
    _result
  }

  public override fun getLatest(): Flow<TelemetrySnapshot?> {
    val _sql: String = "SELECT * FROM telemetry_snapshots ORDER BY timestamp DESC LIMIT 1"
    // Passing false runs the block outside a transaction. The table name array ties re-emission to
    // changes in telemetry_snapshots.
    return createFlow(__db, false, arrayOf("telemetry_snapshots")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Lookup by name throws if a column is missing, so the column order returned by SELECT *
        // does not matter.
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfVoltage: Int = getColumnIndexOrThrow(_stmt, "voltage")
        val _columnIndexOfCurrentAmps: Int = getColumnIndexOrThrow(_stmt, "currentAmps")
        val _columnIndexOfSoc: Int = getColumnIndexOrThrow(_stmt, "soc")
        val _columnIndexOfSonarDepthM: Int = getColumnIndexOrThrow(_stmt, "sonarDepthM")
        val _result: TelemetrySnapshot?
        if (_stmt.step()) {
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpVoltage: Double
          _tmpVoltage = _stmt.getDouble(_columnIndexOfVoltage)
          val _tmpCurrentAmps: Double
          _tmpCurrentAmps = _stmt.getDouble(_columnIndexOfCurrentAmps)
          val _tmpSoc: Double
          _tmpSoc = _stmt.getDouble(_columnIndexOfSoc)
          val _tmpSonarDepthM: Double
          _tmpSonarDepthM = _stmt.getDouble(_columnIndexOfSonarDepthM)
          _result = TelemetrySnapshot(_tmpTimestamp,_tmpVoltage,_tmpCurrentAmps,_tmpSoc,_tmpSonarDepthM)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  public override fun getRecent(): Flow<List<TelemetrySnapshot>> {
    val _sql: String = "SELECT * FROM telemetry_snapshots ORDER BY timestamp DESC LIMIT 3600"
    return createFlow(__db, false, arrayOf("telemetry_snapshots")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfVoltage: Int = getColumnIndexOrThrow(_stmt, "voltage")
        val _columnIndexOfCurrentAmps: Int = getColumnIndexOrThrow(_stmt, "currentAmps")
        val _columnIndexOfSoc: Int = getColumnIndexOrThrow(_stmt, "soc")
        val _columnIndexOfSonarDepthM: Int = getColumnIndexOrThrow(_stmt, "sonarDepthM")
        // Rows are appended in query order, so index 0 is the newest. An empty table yields an
        // empty list, not null.
        val _result: MutableList<TelemetrySnapshot> = mutableListOf()
        while (_stmt.step()) {
          val _item: TelemetrySnapshot
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpVoltage: Double
          _tmpVoltage = _stmt.getDouble(_columnIndexOfVoltage)
          val _tmpCurrentAmps: Double
          _tmpCurrentAmps = _stmt.getDouble(_columnIndexOfCurrentAmps)
          val _tmpSoc: Double
          _tmpSoc = _stmt.getDouble(_columnIndexOfSoc)
          val _tmpSonarDepthM: Double
          _tmpSonarDepthM = _stmt.getDouble(_columnIndexOfSonarDepthM)
          _item = TelemetrySnapshot(_tmpTimestamp,_tmpVoltage,_tmpCurrentAmps,_tmpSoc,_tmpSonarDepthM)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOlderThan(before: Long): Int {
    // The comparison is strict, so a row whose timestamp equals before is kept.
    val _sql: String = "DELETE FROM telemetry_snapshots WHERE timestamp < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, before)
        // A single step executes the DELETE, which returns no rows.
        _stmt.step()
        // Reports the rows changed by the last statement on this connection. For example, deleting
        // 3 old snapshots returns 3.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty because every column maps directly to a Long or a Double.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
