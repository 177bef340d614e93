package com.example.riverpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Represents a single telemetry snapshot to be stored in the database.
 */
@Entity(tableName = "telemetry_snapshots")
data class TelemetrySnapshot(
    @PrimaryKey
    val timestamp: Long = System.currentTimeMillis(),
    
    val voltage: Double = 0.0,
    
    val currentAmps: Double = 0.0,
    
    val soc: Double = 0.0,
    
    val sonarDepthM: Double = 0.0
)
