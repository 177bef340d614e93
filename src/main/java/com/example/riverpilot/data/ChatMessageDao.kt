package com.example.riverpilot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** Local cache of chat messages, one conversation per chatKey ("direct:<key>" or "group:<id>"). */
@Dao
interface ChatMessageDao {

    /**
     * REPLACE overwrites a row with the same primary key, so re-syncing updates messages instead
     * of failing on duplicates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<ChatMessageEntity>)

    @Query("SELECT * FROM chat_messages WHERE chatKey = :chatKey ORDER BY createdAt ASC")
    fun messagesFlow(chatKey: String): Flow<List<ChatMessageEntity>>

    /** Remove messages of this conversation that the server no longer returns. */
    @Query("DELETE FROM chat_messages WHERE chatKey = :chatKey AND id NOT IN (:serverIds)")
    suspend fun deleteMissing(chatKey: String, serverIds: List<String>)

    @Query("DELETE FROM chat_messages WHERE chatKey = :chatKey")
    suspend fun deleteConversation(chatKey: String)

    /**
     * Matches by id alone, whatever the conversation.
     */
    @Query("UPDATE chat_messages SET reactionsJson = :reactionsJson WHERE id = :id")
    suspend fun updateReactions(id: String, reactionsJson: String)

    /** Replace one conversation with the server's list atomically; other conversations stay. */
    @Transaction
    suspend fun replaceConversation(chatKey: String, messages: List<ChatMessageEntity>) {
        // An empty server list clears the whole conversation.
        if (messages.isEmpty()) {
            deleteConversation(chatKey)
        } else {
            // Upsert runs first, so every server id exists locally before deleteMissing keeps only
            // those ids.
            upsertAll(messages)
            deleteMissing(chatKey, messages.map { it.id })
        }
    }
}
