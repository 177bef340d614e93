/*
 * Defines one kind of report as both a ri_report_types row and a JSON object, with two labels, an
 * icon, a color, lifetime limits, an alert radius, a confirmation threshold and a sort position.
 */
package com.example.riverpilot.riverinfo.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * The defaults give a 240-minute lifetime (4 h), capped at 2880 minutes (48 h).
 */
@Entity(tableName = "ri_report_types")
data class RiReportType(
    @PrimaryKey @SerializedName("id") val id: String = "",
    @SerializedName("label_sr") val labelSr: String = "",
    @SerializedName("label_en") val labelEn: String = "",
    @SerializedName("icon") val icon: String = "\u26a0\ufe0f",
    @SerializedName("color") val color: String = "#FF6B35",
    @SerializedName("default_ttl_minutes") val defaultTtlMinutes: Int = 240,
    @SerializedName("max_ttl_minutes") val maxTtlMinutes: Int = 2880,
    @SerializedName("alert_radius_m") val alertRadiusM: Int = 500,
    @SerializedName("min_confirmations_to_show") val minConfirmationsToShow: Int = 0,
    @SerializedName("sort_order") val sortOrder: Int = 99,
    @SerializedName("active") val active: Boolean = true
)
