/*
 * Turns a user-picked content Uri into a display file name, or into a list of NamedWaypoint read
 * from GPX, KML or CSV data. Each parser opens the Uri through the ContentResolver, reads all of
 * its content, and builds waypoints from latitude, longitude and an optional name. A null stream
 * or any exception while parsing ends in an empty list rather than an error. Points without a
 * readable name get a fallback name of the form "WP n".
 */
package com.example.riverpilot.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.example.riverpilot.navigation.data.NamedWaypoint
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object ImportService {

    /**
     * Uses the provider's display name from the first cursor row if present, then the Uri's last
     * path segment, then "unknown".
     */
    fun filenameFromUri(context: Context, uri: Uri): String {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && nameIdx >= 0) {
                cursor.getString(nameIdx)?.let { return it }
            }
        }
        return uri.lastPathSegment ?: "unknown"
    }

    fun parseGpx(context: Context, uri: Uri): List<NamedWaypoint> {
        return runCatching {
            val stream = context.contentResolver.openInputStream(uri) ?: return emptyList()
            val doc = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder()
                .parse(stream)
            doc.documentElement.normalize()
            val results = mutableListOf<NamedWaypoint>()
            // Tags are tried in this order, and the loop stops at the first tag that yields any
            // waypoint. A file holding both wpt and trkpt elements therefore returns only the wpt
            // points.
            for (tag in listOf("rtept", "wpt", "trkpt")) {
                val nodes = doc.getElementsByTagName(tag)
                for (i in 0 until nodes.length) {
                    val el = nodes.item(i) as? Element ?: continue
                    val lat = el.getAttribute("lat").toDoubleOrNull() ?: continue
                    val lon = el.getAttribute("lon").toDoubleOrNull() ?: continue
                    // The first name element anywhere under the point is used. The fallback counts
                    // position among all elements of this tag, so if the second rtept is skipped,
                    // the third is still named "WP 3".
                    val name = el.getElementsByTagName("name").item(0)?.textContent?.trim()
                        ?: "WP ${i + 1}"
                    results += NamedWaypoint(name = name, latitude = lat, longitude = lon)
                }
                if (results.isNotEmpty()) break
            }
            results
        }.getOrElse { emptyList() }
    }

    fun parseKml(context: Context, uri: Uri): List<NamedWaypoint> {
        return runCatching {
            val stream = context.contentResolver.openInputStream(uri) ?: return emptyList()
            val doc = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder()
                .parse(stream)
            doc.documentElement.normalize()
            val results = mutableListOf<NamedWaypoint>()
            val placemarks = doc.getElementsByTagName("Placemark")
            // Default names count only the waypoints actually added
            var wpIndex = 1
            for (i in 0 until placemarks.length) {
                val pm = placemarks.item(i) as? Element ?: continue
                // Placemarks without a Point element are skipped, and only the first coordinates
                // text is read.
                if (pm.getElementsByTagName("Point").length == 0) continue
                val coords = pm.getElementsByTagName("coordinates").item(0)?.textContent?.trim()
                    ?: continue
                // KML format: lon,lat[,alt]
                val parts = coords.split(",")
                val lon = parts.getOrNull(0)?.trim()?.toDoubleOrNull() ?: continue
                val lat = parts.getOrNull(1)?.trim()?.toDoubleOrNull() ?: continue
                val name = pm.getElementsByTagName("name").item(0)?.textContent?.trim()
                    ?: "WP $wpIndex"
                results += NamedWaypoint(name = name, latitude = lat, longitude = lon)
                wpIndex++
            }
            results
        }.getOrElse { emptyList() }
    }

    fun parseCsv(context: Context, uri: Uri): List<NamedWaypoint> {
        return runCatching {
            val stream = context.contentResolver.openInputStream(uri) ?: return emptyList()
            val lines = stream.bufferedReader().readLines()
            // At least a header line and one data line are required.
            if (lines.size < 2) return emptyList()
            val header = lines.first().lowercase(Locale.ROOT).split(",").map { it.trim() }
            // Columns are matched by substring on the lowercased header, taking the first hit, so
            // "Latitude" and "lat_deg" both select latitude.
            val iLat = header.indexOfFirst { it.contains("lat") }
            val iLon = header.indexOfFirst { it.contains("lon") }
            val iName = header.indexOfFirst { it == "name" || it == "wp_name" || it == "wp" }
            if (iLat < 0 || iLon < 0) return emptyList()
            // idx counts every data row, skipped ones included, so an unnamed third data row
            // becomes "WP 3" even if row two was dropped.
            lines.drop(1).mapIndexedNotNull { idx, line ->
                val cols = line.split(",")
                val lat = cols.getOrNull(iLat)?.trim()?.toDoubleOrNull() ?: return@mapIndexedNotNull null
                val lon = cols.getOrNull(iLon)?.trim()?.toDoubleOrNull() ?: return@mapIndexedNotNull null
                // Surrounding double quotes are stripped, and a blank or missing value falls back
                // to the numbered name.
                val name = if (iName >= 0) cols.getOrNull(iName)?.trim()?.removeSurrounding("\"")
                    ?.takeIf { it.isNotBlank() }
                else null
                NamedWaypoint(name = name ?: "WP ${idx + 1}", latitude = lat, longitude = lon)
            }
        }.getOrElse { emptyList() }
    }
}
