/*
 * Reads stored report types as a Flow or as a one-shot list, and overwrites them all through
 * replaceAll.
 */
package com.example.riverpilot.riverinfo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Only rows with active = 1 reach callers, ordered by sortOrder, so inactive types stay stored
 * but hidden.
 */
@Dao
interface RiReportTypeDao {

    /**
     * The Flow emits again after each committed change to ri_report_types.
     */
    @Query("SELECT * FROM ri_report_types WHERE active = 1 ORDER BY sortOrder ASC")
    fun observeActive(): Flow<List<RiReportType>>

    @Query("SELECT * FROM ri_report_types WHERE active = 1 ORDER BY sortOrder ASC")
    suspend fun getActive(): List<RiReportType>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(types: List<RiReportType>)

    @Query("DELETE FROM ri_report_types")
    suspend fun deleteAll()

    /**
     * Both steps run in one transaction, so observers never see the table empty between the delete
     * and the insert. Ids missing from the new list are dropped.
     */
    @Transaction
    suspend fun replaceAll(types: List<RiReportType>) {
        deleteAll()
        insertAll(types)
    }
}
