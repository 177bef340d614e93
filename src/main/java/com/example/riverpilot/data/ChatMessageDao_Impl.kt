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

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@Generated(
    value = ["androidx.room.RoomProcessor"],
)
public class ChatMessageDao_Impl(
    __db: RoomDatabase,
) : ChatMessageDao {
    private val __db: RoomDatabase

    private val __insertAdapterOfChatMessageEntity: EntityInsertAdapter<ChatMessageEntity>
    init {
        this.__db = __db
        this.__insertAdapterOfChatMessageEntity = object : EntityInsertAdapter<ChatMessageEntity>() {
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_messages` (`id`,`chatKey`,`fromKey`,`toKey`,`groupId`,`senderName`,`text`,`category`,`senderLat`,`senderLon`,`createdAt`,`readByMe`,`readByOther`,`readByRecipient`,`reactionsJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: ChatMessageEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.chatKey)
                statement.bindText(3, entity.fromKey)
                statement.bindText(4, entity.toKey)
                statement.bindText(5, entity.groupId)
                statement.bindText(6, entity.senderName)
                statement.bindText(7, entity.text)
                statement.bindText(8, entity.category)
                statement.bindDouble(9, entity.senderLat)
                statement.bindDouble(10, entity.senderLon)
                statement.bindText(11, entity.createdAt)
                val _tmp: Int = if (entity.readByMe) 1 else 0
                statement.bindLong(12, _tmp.toLong())
                val _tmp_1: Int = if (entity.readByOther) 1 else 0
                statement.bindLong(13, _tmp_1.toLong())
                val _tmp_2: Int = if (entity.readByRecipient) 1 else 0
                statement.bindLong(14, _tmp_2.toLong())
                statement.bindText(15, entity.reactionsJson)
            }
        }
    }

    public override suspend fun upsertAll(messages: List<ChatMessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfChatMessageEntity.insert(_connection, messages)
    }

    public override suspend fun replaceConversation(chatKey: String, messages: List<ChatMessageEntity>): Unit = performInTransactionSuspending(__db) {
        super@ChatMessageDao_Impl.replaceConversation(chatKey, messages)
    }

    public override fun messagesFlow(chatKey: String): Flow<List<ChatMessageEntity>> {
        val _sql: String = "SELECT * FROM chat_messages WHERE chatKey = ? ORDER BY createdAt ASC"
        return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatKey)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfChatKey: Int = getColumnIndexOrThrow(_stmt, "chatKey")
                val _columnIndexOfFromKey: Int = getColumnIndexOrThrow(_stmt, "fromKey")
                val _columnIndexOfToKey: Int = getColumnIndexOrThrow(_stmt, "toKey")
                val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
                val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
                val _columnIndexOfSenderLat: Int = getColumnIndexOrThrow(_stmt, "senderLat")
                val _columnIndexOfSenderLon: Int = getColumnIndexOrThrow(_stmt, "senderLon")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfReadByMe: Int = getColumnIndexOrThrow(_stmt, "readByMe")
                val _columnIndexOfReadByOther: Int = getColumnIndexOrThrow(_stmt, "readByOther")
                val _columnIndexOfReadByRecipient: Int = getColumnIndexOrThrow(_stmt, "readByRecipient")
                val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
                val _result: MutableList<ChatMessageEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatMessageEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpChatKey: String
                    _tmpChatKey = _stmt.getText(_columnIndexOfChatKey)
                    val _tmpFromKey: String
                    _tmpFromKey = _stmt.getText(_columnIndexOfFromKey)
                    val _tmpToKey: String
                    _tmpToKey = _stmt.getText(_columnIndexOfToKey)
                    val _tmpGroupId: String
                    _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
                    val _tmpSenderName: String
                    _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
                    val _tmpText: String
                    _tmpText = _stmt.getText(_columnIndexOfText)
                    val _tmpCategory: String
                    _tmpCategory = _stmt.getText(_columnIndexOfCategory)
                    val _tmpSenderLat: Double
                    _tmpSenderLat = _stmt.getDouble(_columnIndexOfSenderLat)
                    val _tmpSenderLon: Double
                    _tmpSenderLon = _stmt.getDouble(_columnIndexOfSenderLon)
                    val _tmpCreatedAt: String
                    _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
                    val _tmpReadByMe: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfReadByMe).toInt()
                    _tmpReadByMe = _tmp != 0
                    val _tmpReadByOther: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfReadByOther).toInt()
                    _tmpReadByOther = _tmp_1 != 0
                    val _tmpReadByRecipient: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfReadByRecipient).toInt()
                    _tmpReadByRecipient = _tmp_2 != 0
                    val _tmpReactionsJson: String
                    _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
                    _item = ChatMessageEntity(_tmpId,_tmpChatKey,_tmpFromKey,_tmpToKey,_tmpGroupId,_tmpSenderName,_tmpText,_tmpCategory,_tmpSenderLat,_tmpSenderLon,_tmpCreatedAt,_tmpReadByMe,_tmpReadByOther,_tmpReadByRecipient,_tmpReactionsJson)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun deleteMissing(chatKey: String, serverIds: List<String>) {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("DELETE FROM chat_messages WHERE chatKey = ")
        _stringBuilder.append("?")
        _stringBuilder.append(" AND id NOT IN (")
        val _inputSize: Int = serverIds.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, chatKey)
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
    }

    public override suspend fun deleteConversation(chatKey: String) {
        val _sql: String = "DELETE FROM chat_messages WHERE chatKey = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, chatKey)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun updateReactions(id: String, reactionsJson: String) {
        val _sql: String = "UPDATE chat_messages SET reactionsJson = ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, reactionsJson)
                _argIndex = 2
                _stmt.bindText(_argIndex, id)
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
