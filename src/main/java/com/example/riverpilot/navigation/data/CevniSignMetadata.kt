package com.example.riverpilot.navigation.data

/**
 * directional defaults to false, so only signs that explicitly set it are mirrored.
 */
data class CevniSignMetadata(
    val catnmk: Int,
    val series: CevniSeries,
    val cevniCode: String,
    val description: String,
    val resIdName: String,
    val directional: Boolean = false
)
