/*
 * Immutable on/off switches choosing which readings a voice report includes; by default only
 * speed, bearing, soc, sonar depth, air temp, water temp and wind speed are on.
 */
package com.example.riverpilot.data

/**
 * Every property is a val, so toggle one switch with copy().
 */
data class VoiceReportConfig(
    val reportSpeed: Boolean = true,
    val reportBearing: Boolean = true,
    val reportSoc: Boolean = true,
    val reportVoltage: Boolean = false,
    val reportCurrent: Boolean = false,
    val reportBmsTemp: Boolean = false,
    val reportSonarDepth: Boolean = true,
    val reportAirTemp: Boolean = true,
    val reportFeelsLike: Boolean = false,
    val reportWaterTemp: Boolean = true,
    val reportWindSpeed: Boolean = true,
    val reportWindGusts: Boolean = false,
    val reportUvIndex: Boolean = false,
    val reportDistanceTraveled: Boolean = false,
    val reportElapsedTime: Boolean = false
)
