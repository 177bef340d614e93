package com.example.riverpilot.data

/** Synchronisationsstand der Cloud-Verbindung. */
enum class CloudSyncState {
    /**
     * Declaration order fixes each constant's ordinal and its compareTo order.
     */
    IDLE,
    SYNCING,
    SUCCESS,
    ERROR,
}
