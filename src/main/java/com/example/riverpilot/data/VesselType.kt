/*
 * Three vessel types, each carrying a human-readable display label.
 */
package com.example.riverpilot.data

enum class VesselType(val label: String) {
    SMALL_BOAT("Small Boat"), MEDIUM_BOAT("Medium Boat"), SMALL_YACHT("Small Yacht")
}
