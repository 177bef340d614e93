/*
 * Carries one telemetry event, with fields Gson fills from the matching JSON keys.
 */
package com.example.riverpilot.telemetry.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Every field is optional and defaults to null.
 */
data class EspHomeEvent(
    @SerializedName("name_id") val nameId: String? = null,
    @SerializedName("id") val id: String? = null,
    @SerializedName("value") val value: JsonElement? = null,
    @SerializedName("state") val state: String? = null
)
