package com.example.riverpilot.data

import com.example.riverpilot.navigation.data.VoyageLog
import java.util.Locale

object ExportService {

    /**
     * A Google Maps directions link along the voyage's GPS track: first point to last, with up to
     * eight evenly spaced points of the track between them. Null when the track has fewer than
     * two points.
     */
    fun voyageToGoogleMapsUrl(log: VoyageLog): String? {
        val track = log.gpsTrack
        if (track.size < 2) return null
        fun point(i: Int) = String.format(Locale.US, "%.6f,%.6f", track[i].latitude, track[i].longitude)
        val inner = track.size - 2
        val via = (1..minOf(8, inner)).map { 1 + (it * inner) / (minOf(8, inner) + 1) }.distinct()
        val waypoints = if (via.isEmpty()) "" else "&waypoints=" + via.joinToString("%7C") { point(it) }
        return "https://www.google.com/maps/dir/?api=1&origin=${point(0)}&destination=${point(track.size - 1)}$waypoints"
    }
}
