/*
 * Declares the Room queries on telemetry_snapshots: replacing inserts, a Flow of the newest row, a
 * Flow of up to 3600 newest rows, and pruning by timestamp.
 */
package com.example.riverpilot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TelemetryDao {
    /**
     * Timestamp is the primary key, so a snapshot with an existing timestamp overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(snapshot: TelemetrySnapshot): Long

    @Query("SELECT * FROM telemetry_snapshots ORDER BY timestamp DESC LIMIT 1")
    fun getLatest(): Flow<TelemetrySnapshot?>

    @Query("SELECT * FROM telemetry_snapshots ORDER BY timestamp DESC LIMIT 3600")
    fun getRecent(): Flow<List<TelemetrySnapshot>>

    /**
     * Returns how many rows were removed.
     */
    @Query("DELETE FROM telemetry_snapshots WHERE timestamp < :before")
    suspend fun deleteOlderThan(before: Long): Int
}
