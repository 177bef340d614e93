package com.example.riverpilot.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfContactEntity: EntityInsertAdapter<ContactEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfContactEntity = object : EntityInsertAdapter<ContactEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `contacts` (`contactId`,`myKey`,`key`,`captain`,`vessel`,`registration`,`status`,`direction`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindText(1, entity.contactId)
        statement.bindText(2, entity.myKey)
        statement.bindText(3, entity.key)
        statement.bindText(4, entity.captain)
        statement.bindText(5, entity.vessel)
        statement.bindText(6, entity.registration)
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.direction)
      }
    }
  }

  public override suspend fun upsertAll(contacts: List<ContactEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactEntity.insert(_connection, contacts)
  }

  public override suspend fun replaceContacts(myKey: String, contacts: List<ContactEntity>): Unit = performInTransactionSuspending(__db) {
    super@ContactDao_Impl.replaceContacts(myKey, contacts)
  }

  public override fun contactsFlow(myKey: String): Flow<List<ContactEntity>> {
    val _sql: String = "SELECT * FROM contacts WHERE myKey = ? ORDER BY captain ASC"
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, myKey)
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfMyKey: Int = getColumnIndexOrThrow(_stmt, "myKey")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfCaptain: Int = getColumnIndexOrThrow(_stmt, "captain")
        val _columnIndexOfVessel: Int = getColumnIndexOrThrow(_stmt, "vessel")
        val _columnIndexOfRegistration: Int = getColumnIndexOrThrow(_stmt, "registration")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _result: MutableList<ContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpContactId: String
          _tmpContactId = _stmt.getText(_columnIndexOfContactId)
          val _tmpMyKey: String
          _tmpMyKey = _stmt.getText(_columnIndexOfMyKey)
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpCaptain: String
          _tmpCaptain = _stmt.getText(_columnIndexOfCaptain)
          val _tmpVessel: String
          _tmpVessel = _stmt.getText(_columnIndexOfVessel)
          val _tmpRegistration: String
          _tmpRegistration = _stmt.getText(_columnIndexOfRegistration)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          _item = ContactEntity(_tmpContactId,_tmpMyKey,_tmpKey,_tmpCaptain,_tmpVessel,_tmpRegistration,_tmpStatus,_tmpDirection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMissing(
    myKey: String,
    serverIds: List<String>,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM contacts WHERE myKey = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND contactId NOT IN (")
    val _inputSize: Int = serverIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, myKey)
      _argIndex = 2
      for (_item: String in serverIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteAll(myKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contacts WHERE myKey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, myKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
