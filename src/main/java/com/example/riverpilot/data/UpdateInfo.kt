package com.example.riverpilot.data

/**
 * Represents update metadata.
 */
data class UpdateInfo(
    val version: String,
    val build: Int,
    val versionCode: Int,
    val releaseDate: String,
    val changelog: String,
    val downloadUrl: String,
    val mandatory: Boolean = false
)
