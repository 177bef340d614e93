/*
 * Holds one immutable set of app settings, with a default for every field so a snapshot can exist
 * before any setting is read.
 */
package com.example.riverpilot.data

/**
 * Being a data class, copy() replaces single fields and equality compares all of them; most text
 * fields default to empty, both JSON fields to an empty object.
 */
data class SettingsSnapshot(
    val captainName: String = "",
    val vesselName: String = "",
    val vesselReg: String = "",
    val firstMateIntro: String = "",
    val espIp: String = "",
    val sonarIp: String = "",
    val speedUnit: String = "",
    val language: String = "",
    val locationSource: String = "",
    val mapSource: String = "",
    val vesselType: String = "",
    val contrastColor: String = "",
    val vesselSize: String = "",
    val criticalDepthM: Double = 1.0,
    val panelConfigJson: String = "{}",
    val voiceReportConfigJson: String = "{}",
    val orientationLock: String = "portrait",
    val bottomNavItems: List<String> = emptyList(),
    val weatherSource: String = "",
    val owmApiKey: String = "",
    val batterySource: String = "",
    val sonarSource: String = "",
    val mqttHost: String = "",
    val mqttPort: String = "",
    val mqttUser: String = "",
    val mqttPass: String = "",
    val mqttTopic: String = "",
    val updateCheckInterval: String = "daily",
    val country: String = "RS"
)
