package com.example.riverpilot.riverinfo.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A river-info report queued while offline, sent by RiRepository.syncPendingReports. */
@Entity(tableName = "pending_cs_reports")
data class PendingRiReport(
    @PrimaryKey val localId: String,
    val typeId: String,
    val lat: Double,
    val lng: Double,
    val description: String = "",
    val source: String = "touch",
    val createdAt: Long = System.currentTimeMillis(),
    val synced: Boolean = false
)
