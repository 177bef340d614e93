/*
 * Enumerates three speed units, each carrying its display label.
 */
package com.example.riverpilot.data

enum class SpeedUnit(val label: String) {
    KNOTS("Knots"),
    KMH("km/h"),
    MPH("mph")
}
