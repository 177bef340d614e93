package com.example.riverpilot.navigation.data

import com.google.gson.annotations.SerializedName

/** Metapodaci o jednom IENC regiju */
data class IencRegion(
    @SerializedName("region")    val region: String = "",
    @SerializedName("label")     val label: String  = "",
    @SerializedName("source")    val source: String = "",
    @SerializedName("chartDate") val chartDate: String = "",
    @SerializedName("bbox")      val bbox: List<Double> = emptyList(),
    @SerializedName("sectors")   val sectors: List<String> = emptyList(),
    @SerializedName("layers")    val layers: List<String> = emptyList()
)
