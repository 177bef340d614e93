/*
 * Stores and reads RiReportType rows in the ri_report_types table of a RoomDatabase. Writes go
 * through one insert adapter whose INSERT OR REPLACE overwrites any row with the same id. Active
 * rows are read two ways: as a Flow that re-queries when the table changes, and as a one-shot
 * suspend call. Both reads use the same SQL and the same column-to-field mapping. replaceAll runs
 * the interface's own body inside a transaction, and deleteAll clears the table.
 */
package com.example.riverpilot.riverinfo.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-wrapping", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "MemberVisibilityCanBePrivate", "FunctionName")
class RiReportTypeDao_Impl(
  private val __db: RoomDatabase,
) : RiReportTypeDao {
  /**
   * Binds one entity per row using placeholder positions 1 to 11, which must follow the column
   * order in the SQL. Because of OR REPLACE, inserting a type whose id already exists replaces the
   * stored row instead of failing.
   */
  private val __insertAdapterOfRiReportType: EntityInsertAdapter<RiReportType> = object : EntityInsertAdapter<RiReportType>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ri_report_types` (`id`,`labelSr`,`labelEn`,`icon`,`color`,`defaultTtlMinutes`,`maxTtlMinutes`,`alertRadiusM`,`minConfirmationsToShow`,`sortOrder`,`active`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RiReportType) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.labelSr)
      statement.bindText(3, entity.labelEn)
      statement.bindText(4, entity.icon)
      statement.bindText(5, entity.color)
      statement.bindLong(6, entity.defaultTtlMinutes.toLong())
      statement.bindLong(7, entity.maxTtlMinutes.toLong())
      statement.bindLong(8, entity.alertRadiusM.toLong())
      statement.bindLong(9, entity.minConfirmationsToShow.toLong())
      statement.bindLong(10, entity.sortOrder.toLong())
      // The Boolean is stored as an integer. true is written as 1 and false as 0, so the active =
      // 1 filter in the reads matches only rows written with true.
      val _tmp: Int = if (entity.active) 1 else 0
      statement.bindLong(11, _tmp.toLong())
    }
  }

  /**
   * The flags mean a write (not read-only) done in a transaction, so the whole list is inserted or
   * none of it is. An empty list inserts nothing.
   */
  public override suspend fun insertAll(types: List<RiReportType>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRiReportType.insert(_connection, types)
  }

  /**
   * The interface's own replaceAll body runs inside one transaction, so all of its statements
   * commit together or roll back together.
   */
  public override suspend fun replaceAll(types: List<RiReportType>): Unit = performInTransactionSuspending(__db) {
    super@RiReportTypeDao_Impl.replaceAll(types)
  }

  public override fun observeActive(): Flow<List<RiReportType>> {
    val _sql: String = "SELECT * FROM ri_report_types WHERE active = 1 ORDER BY sortOrder ASC"
    // The table name is registered with the flow, so any change to ri_report_types re-runs this
    // query and emits a fresh list. The false flag means the read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("ri_report_types")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each column index is looked up by name once, before the row loop. If a column is missing
        // from the result, this throws and no list is produced.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabelSr: Int = getColumnIndexOrThrow(_stmt, "labelSr")
        val _columnIndexOfLabelEn: Int = getColumnIndexOrThrow(_stmt, "labelEn")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfDefaultTtlMinutes: Int = getColumnIndexOrThrow(_stmt, "defaultTtlMinutes")
        val _columnIndexOfMaxTtlMinutes: Int = getColumnIndexOrThrow(_stmt, "maxTtlMinutes")
        val _columnIndexOfAlertRadiusM: Int = getColumnIndexOrThrow(_stmt, "alertRadiusM")
        val _columnIndexOfMinConfirmationsToShow: Int = getColumnIndexOrThrow(_stmt, "minConfirmationsToShow")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<RiReportType> = mutableListOf()
        // step() returns true while rows remain. An empty table, or one with no active rows,
        // yields an empty list.
        while (_stmt.step()) {
          val _item: RiReportType
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLabelSr: String
          _tmpLabelSr = _stmt.getText(_columnIndexOfLabelSr)
          val _tmpLabelEn: String
          _tmpLabelEn = _stmt.getText(_columnIndexOfLabelEn)
          val _tmpIcon: String
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpDefaultTtlMinutes: Int
          // Integer columns are read as Long and narrowed with toInt(). A stored 2147483648 would
          // come back as -2147483648.
          _tmpDefaultTtlMinutes = _stmt.getLong(_columnIndexOfDefaultTtlMinutes).toInt()
          val _tmpMaxTtlMinutes: Int
          _tmpMaxTtlMinutes = _stmt.getLong(_columnIndexOfMaxTtlMinutes).toInt()
          val _tmpAlertRadiusM: Int
          _tmpAlertRadiusM = _stmt.getLong(_columnIndexOfAlertRadiusM).toInt()
          val _tmpMinConfirmationsToShow: Int
          _tmpMinConfirmationsToShow = _stmt.getLong(_columnIndexOfMinConfirmationsToShow).toInt()
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          val _tmpActive: Boolean
          // Any nonzero stored value reads as active: 0 gives false, while 1 or 2 give true.
          _tmpActive = _tmp != 0
          _item = RiReportType(_tmpId,_tmpLabelSr,_tmpLabelEn,_tmpIcon,_tmpColor,_tmpDefaultTtlMinutes,_tmpMaxTtlMinutes,_tmpAlertRadiusM,_tmpMinConfirmationsToShow,_tmpSortOrder,_tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a
        // read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getActive(): List<RiReportType> {
    val _sql: String = "SELECT * FROM ri_report_types WHERE active = 1 ORDER BY sortOrder ASC"
    // The flags mean a read-only call without a transaction. It uses the same query and mapping as
    // observeActive but returns a single snapshot.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabelSr: Int = getColumnIndexOrThrow(_stmt, "labelSr")
        val _columnIndexOfLabelEn: Int = getColumnIndexOrThrow(_stmt, "labelEn")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfDefaultTtlMinutes: Int = getColumnIndexOrThrow(_stmt, "defaultTtlMinutes")
        val _columnIndexOfMaxTtlMinutes: Int = getColumnIndexOrThrow(_stmt, "maxTtlMinutes")
        val _columnIndexOfAlertRadiusM: Int = getColumnIndexOrThrow(_stmt, "alertRadiusM")
        val _columnIndexOfMinConfirmationsToShow: Int = getColumnIndexOrThrow(_stmt, "minConfirmationsToShow")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<RiReportType> = mutableListOf()
        while (_stmt.step()) {
          val _item: RiReportType
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLabelSr: String
          _tmpLabelSr = _stmt.getText(_columnIndexOfLabelSr)
          val _tmpLabelEn: String
          _tmpLabelEn = _stmt.getText(_columnIndexOfLabelEn)
          val _tmpIcon: String
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpDefaultTtlMinutes: Int
          _tmpDefaultTtlMinutes = _stmt.getLong(_columnIndexOfDefaultTtlMinutes).toInt()
          val _tmpMaxTtlMinutes: Int
          _tmpMaxTtlMinutes = _stmt.getLong(_columnIndexOfMaxTtlMinutes).toInt()
          val _tmpAlertRadiusM: Int
          _tmpAlertRadiusM = _stmt.getLong(_columnIndexOfAlertRadiusM).toInt()
          val _tmpMinConfirmationsToShow: Int
          _tmpMinConfirmationsToShow = _stmt.getLong(_columnIndexOfMinConfirmationsToShow).toInt()
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          val _tmpActive: Boolean
          _tmpActive = _tmp != 0
          _item = RiReportType(_tmpId,_tmpLabelSr,_tmpLabelEn,_tmpIcon,_tmpColor,_tmpDefaultTtlMinutes,_tmpMaxTtlMinutes,_tmpAlertRadiusM,_tmpMinConfirmationsToShow,_tmpSortOrder,_tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM ri_report_types"
    // Removes every row in one write transaction. Observers of observeActive then see an empty
    // list.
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
     * The list is empty because every column maps directly to text or integer, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
