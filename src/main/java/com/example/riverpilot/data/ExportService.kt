package com.example.riverpilot.data

import android.content.Context
import android.text.TextUtils
import com.example.riverpilot.navigation.data.VoyageLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ExportService {

    /**
     * A Google Maps directions link along the voyage's GPS track: first point to last, with up to
     * eight evenly spaced points of the track between them. Null when the track has fewer than
     * two points.
     */
    fun voyageToGoogleMapsUrl(log: VoyageLog): String? {
        val track = log.gpsTrack
        if (track.size < 2) return null
        // Locale.US keeps a dot as decimal separator; a comma locale would corrupt the lat,lng
        // pairs.
        fun point(i: Int) = String.format(Locale.US, "%.6f,%.6f", track[i].latitude, track[i].longitude)
        val inner = track.size - 2
        // Indices stay within 1..size-2, so endpoints never repeat: 20 points give inner 18 and
        // via 3,5,...,17; two points give none.
        val via = (1..minOf(8, inner)).map { 1 + (it * inner) / (minOf(8, inner) + 1) }.distinct()
        // %7C is the URL-encoded "|" between waypoints.
        val waypoints = if (via.isEmpty()) "" else "&waypoints=" + via.joinToString("%7C") { point(it) }
        return "https://www.google.com/maps/dir/?api=1&origin=${point(0)}&destination=${point(track.size - 1)}$waypoints"
    }

    /** The voyage as a "CSV", "GPX" or "KML" file in the cache's exports folder, for a share intent. */
    fun exportVoyage(context: Context, log: VoyageLog, format: String): File {
        val text = when (format) {
            "GPX" -> voyageToGpx(log)
            "KML" -> voyageToKml(log)
            else -> voyageToCsv(log)
        }
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // Exporting one voyage again in the same format overwrites its file; an unknown format
        // gets CSV text under its own extension.
        return File(dir, "voyage_${log.id}.${format.lowercase(Locale.ROOT)}").apply { writeText(text) }
    }

    /** One row per track point: UTC time, position, speed over ground and course. */
    private fun voyageToCsv(log: VoyageLog): String = buildString {
        append("time,latitude,longitude,speed_kmh,bearing\n")
        log.gpsTrack.forEach {
            append(String.format(Locale.US, "%s,%.6f,%.6f,%.1f,%.0f\n", utc(it.timestamp), it.latitude, it.longitude, it.speedKh, it.bearing))
        }
    }

    private fun voyageToGpx(log: VoyageLog): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<gpx version=\"1.1\" creator=\"RiverPilot\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        // htmlEncode escapes markup characters so a voyage name cannot break the XML.
        append("<trk><name>${TextUtils.htmlEncode(log.name)}</name><trkseg>\n")
        log.gpsTrack.forEach {
            append(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><time>%s</time></trkpt>\n", it.latitude, it.longitude, utc(it.timestamp)))
        }
        append("</trkseg></trk>\n</gpx>\n")
    }

    private fun voyageToKml(log: VoyageLog): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n")
        append("<Placemark><name>${TextUtils.htmlEncode(log.name)}</name>\n")
        append("<LineString><coordinates>")
        // KML lists longitude before latitude, plus altitude 0, the reverse of the GPX attributes.
        append(log.gpsTrack.joinToString(" ") { String.format(Locale.US, "%.6f,%.6f,0", it.longitude, it.latitude) })
        append("</coordinates></LineString></Placemark>\n</Document></kml>\n")
    }

    /**
     * A fresh SimpleDateFormat per call, since instances are not thread-safe.
     */
    private fun utc(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
}
