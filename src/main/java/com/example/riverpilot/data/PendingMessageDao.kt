/*
 * Room access to the offline queue: getPending yields unsent messages oldest first, markSynced
 * flags each sent one, and deleteSynced purges flagged rows.
 */
package com.example.riverpilot.data

@androidx.room.Dao
interface PendingMessageDao {
    /**
     * Reinserting an existing localId overwrites that row, including its synced value.
     */
    @androidx.room.Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun insert(msg: PendingMessage)

    @androidx.room.Query("SELECT * FROM pending_messages WHERE synced = 0 ORDER BY createdAt ASC")
    suspend fun getPending(): List<PendingMessage>

    @androidx.room.Query("UPDATE pending_messages SET synced = 1 WHERE localId = :id")
    suspend fun markSynced(id: String)

    @androidx.room.Query("DELETE FROM pending_messages WHERE synced = 1")
    suspend fun deleteSynced()
}
