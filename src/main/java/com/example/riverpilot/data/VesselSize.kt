/*
 * Three vessel sizes, each pairing a display label with an integer dp value.
 */
package com.example.riverpilot.data

enum class VesselSize(val label: String, val dp: Int) {
    SMALL("Mala", 32), MEDIUM("Srednja", 48), LARGE("Velika", 64)
}
