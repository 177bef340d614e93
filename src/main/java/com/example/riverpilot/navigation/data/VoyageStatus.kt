package com.example.riverpilot.navigation.data

/** Whether a [Voyage] is under way. */
enum class VoyageStatus {
    /**
     * INACTIVE is listed first, so it has ordinal 0 and sorts before ACTIVE.
     */
    INACTIVE,
    ACTIVE
}
