/*
 * Three contrast colors, each pairing a display label with an opaque ARGB value.
 */
package com.example.riverpilot.data

enum class ContrastColor(val label: String, val argbColor: Int) {
    NEON_GREEN("Neon Green", 0xFF00FF00.toInt()),
    INTL_ORANGE("Intl. Orange", 0xFFFF4500.toInt()),
    ELECTRIC_BLUE("Elec. Blue", 0xFF007FFF.toInt());
}
