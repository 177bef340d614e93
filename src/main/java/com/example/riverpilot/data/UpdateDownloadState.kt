package com.example.riverpilot.data

/**
 * Download state for the update process.
 */
enum class UpdateDownloadState {
    /**
     * No download or install in progress.
     */
    IDLE,
    DOWNLOADING,
    INSTALLING
}
