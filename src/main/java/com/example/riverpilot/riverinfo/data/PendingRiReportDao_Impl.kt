/*
 * Implements the pending-report queue on a RoomDatabase. Each method prepares its SQL on a
 * connection from performSuspending, binds its arguments, steps the statement and closes it in a
 * finally block, so a failure still releases the statement. Inserts go through one adapter that
 * binds the entity's eight columns in table order. Reads map each row back by column name.
 */
package com.example.riverpilot.riverinfo.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "REDUNDANT_NULLABLE")
public class PendingRiReportDao_Impl(
  private val __db: RoomDatabase,
) : PendingRiReportDao {
  private val __insertAdapterOfPendingRiReport: EntityInsertAdapter<PendingRiReport> =
      object : EntityInsertAdapter<PendingRiReport>() {
    // INSERT OR REPLACE matches the interface's REPLACE strategy, so a report with an existing
    // localId overwrites that row.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_cs_reports` (`localId`,`typeId`,`lat`,`lng`,`description`,`source`,`createdAt`,`synced`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PendingRiReport) {
      statement.bindText(1, entity.localId)
      statement.bindText(2, entity.typeId)
      statement.bindDouble(3, entity.lat)
      statement.bindDouble(4, entity.lng)
      statement.bindText(5, entity.description)
      statement.bindText(6, entity.source)
      statement.bindLong(7, entity.createdAt)
      // SQLite has no boolean type, so synced is stored as 1 or 0 and read back as true for any
      // non-zero value.
      statement.bindLong(8, if (entity.synced) 1L else 0L)
    }
  }

  /**
   * The flags mean not read-only and in a transaction, the same pair every write here uses;
   * getPending passes the opposite pair.
   */
  public override suspend fun insert(report: PendingRiReport): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPendingRiReport.insert(_connection, report)
  }

  public override suspend fun getPending(): List<PendingRiReport> {
    val _sql: String = "SELECT * FROM pending_cs_reports WHERE synced = 0 ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once, before the loop, so the column order of
        // SELECT * does not matter. A missing column throws.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfTypeId: Int = getColumnIndexOrThrow(_stmt, "typeId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _result: MutableList<PendingRiReport> = mutableListOf()
        // Each step yields one row until it returns false, so an empty queue gives an empty list.
        while (_stmt.step()) {
          _result.add(PendingRiReport(_stmt.getText(_columnIndexOfLocalId),
              _stmt.getText(_columnIndexOfTypeId), _stmt.getDouble(_columnIndexOfLat),
              _stmt.getDouble(_columnIndexOfLng), _stmt.getText(_columnIndexOfDescription),
              _stmt.getText(_columnIndexOfSource), _stmt.getLong(_columnIndexOfCreatedAt),
              _stmt.getLong(_columnIndexOfSynced) != 0L))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markSynced(id: String): Unit {
    val _sql: String = "UPDATE pending_cs_reports SET synced = 1 WHERE localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        // Stepping this UPDATE for an unknown localId changes no row and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteSynced(): Unit {
    val _sql: String = "DELETE FROM pending_cs_reports WHERE synced = 1"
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
