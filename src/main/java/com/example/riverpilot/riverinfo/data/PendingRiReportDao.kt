/*
 * Declares the offline queue of river-info reports. Inserting replaces any row with the same
 * localId, unsent rows are read oldest first, and sent rows are flagged and then removed in bulk.
 */
package com.example.riverpilot.riverinfo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingRiReportDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(report: PendingRiReport)

    /** Oldest first, so queued reports are sent in the order they were made. */
    @Query("SELECT * FROM pending_cs_reports WHERE synced = 0 ORDER BY createdAt ASC")
    suspend fun getPending(): List<PendingRiReport>

    @Query("UPDATE pending_cs_reports SET synced = 1 WHERE localId = :id")
    suspend fun markSynced(id: String)

    @Query("DELETE FROM pending_cs_reports WHERE synced = 1")
    suspend fun deleteSynced()
}
