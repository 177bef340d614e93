/*
 * Holds on/off flags for each data panel readout; every flag defaults to true, so a fresh
 * PanelConfig() shows all nine.
 */
package com.example.riverpilot.data

data class PanelConfig(
    val showAvgSpeed          : Boolean = true,
    val showMovingAvgSpeed    : Boolean = true,
    val showElapsedTime       : Boolean = true,
    val showDistance          : Boolean = true,
    val showAirTemp           : Boolean = true,
    val showWaterTemp         : Boolean = true,
    val showWind              : Boolean = true,
    val showGusts             : Boolean = true,
    val showUvIndex           : Boolean = true
)
