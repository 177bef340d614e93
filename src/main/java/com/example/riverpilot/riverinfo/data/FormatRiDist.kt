package com.example.riverpilot.riverinfo.data

/** A report's distance for display: "850 m", "12.4 km"; "" when the server gave none (0). */
fun formatRiDist(distanceM: Int): String = when {
    // Negative distances also return "", the same as 0.
    distanceM <= 0 -> ""
    // 999 gives "999 m" and 1000 gives "1.0 km". Locale.US keeps the decimal point a dot.
    distanceM < 1000 -> "$distanceM m"
    else -> "%.1f km".format(java.util.Locale.US, distanceM / 1000.0)
}
