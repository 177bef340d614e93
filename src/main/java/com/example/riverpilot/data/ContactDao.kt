package com.example.riverpilot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {

    /**
     * A row with the same (contactId, myKey) pair is overwritten, not duplicated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(contacts: List<ContactEntity>)

    /** Observe contacts for a given myKey, ordered by captain. */
    @Query("SELECT * FROM contacts WHERE myKey = :myKey ORDER BY captain ASC")
    fun contactsFlow(myKey: String): Flow<List<ContactEntity>>

    /** Remove contacts no longer returned by the server. */
    @Query("DELETE FROM contacts WHERE myKey = :myKey AND contactId NOT IN (:serverIds)")
    suspend fun deleteMissing(myKey: String, serverIds: List<String>)

    /** Remove all cached contacts for a given myKey. */
    @Query("DELETE FROM contacts WHERE myKey = :myKey")
    suspend fun deleteAll(myKey: String)

    /** Replace the full contact list atomically. */
    @Transaction
    suspend fun replaceContacts(myKey: String, contacts: List<ContactEntity>) {
        // An empty server list deletes every row for myKey instead of building a NOT IN list with
        // no ids.
        if (contacts.isEmpty()) {
            deleteAll(myKey)
        } else {
            // Upsert runs before deleteMissing, and both use the same list, so rows just written
            // are never removed. Rows of other myKey values are untouched.
            upsertAll(contacts)
            deleteMissing(myKey, contacts.map { it.contactId })
        }
    }
}
