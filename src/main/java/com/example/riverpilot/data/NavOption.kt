package com.example.riverpilot.data

/**
 * Route must match a NavHost destination.
 */
data class NavOption(
    val route   : String,   // NavHost ruta
    val labelSr : String,   // Naziv na srpskom
    val labelEn : String,   // Naziv na engleskom
    val emoji   : String
)
