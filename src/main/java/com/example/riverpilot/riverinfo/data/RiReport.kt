/*
 * Holds one river report both as a row of ri_reports and as a JSON object whose snake_case keys
 * map through SerializedName. Every field has a default, so Kotlin emits a no-argument constructor
 * and a key missing from the JSON keeps its default.
 */
package com.example.riverpilot.riverinfo.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * No foreign key is declared, so typeId is never checked against ri_report_types.
 */
@Entity(tableName = "ri_reports")
data class RiReport(
    @PrimaryKey @SerializedName("id") val id: String = "",
    @SerializedName("type_id") val typeId: String = "",
    @SerializedName("lat") val lat: Double = 0.0,
    @SerializedName("lng") val lng: Double = 0.0,
    @SerializedName("description") val description: String = "",
    @SerializedName("reported_at") val reportedAt: String = "",
    @SerializedName("expires_at") val expiresAt: String = "",
    @SerializedName("confirmed_count") val confirmedCount: Int = 0,
    @SerializedName("denied_count") val deniedCount: Int = 0,
    @SerializedName("status") val status: String = "active",
    @SerializedName("source") val source: String = "touch",
    @SerializedName("distance_m") val distanceM: Int = 0,
    @SerializedName("reporter_id") val reporterId: String = "",
    @SerializedName("reporter_name") val reporterName: String = "",
    @SerializedName("reporter_vessel") val reporterVessel: String = ""
)
