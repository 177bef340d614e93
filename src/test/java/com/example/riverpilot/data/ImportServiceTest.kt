/*
 * Writes small GPX, KML and CSV files into the cache directory and passes their file Uris to the
 * three ImportService parsers, comparing the name, latitude and longitude of each waypoint. The
 * cases fix the rules for which elements count, the order of the coordinates, how unnamed points
 * are named WP plus a number, and which points are dropped. Malformed or pointless input must give
 * an empty list rather than throw.
 */
package com.example.riverpilot.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun file(name: String, text: String): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { writeText(text) })

    private fun points(list: List<com.example.riverpilot.navigation.data.NamedWaypoint>) =
        list.map { Triple(it.name, it.latitude, it.longitude) }

    @Test
    fun gpxTakesRoutePointsBeforeWaypointsAndNamesUnnamedOnes() {
        // The wpt is ignored because route points exist. The name " Beograd " is trimmed. The
        // unnamed point becomes WP 2 by its position, and the point with the latitude "bad" is
        // dropped.
        val uri = file("route.gpx", """
            <gpx><wpt lat="1.0" lon="2.0"><name>Ignored</name></wpt>
              <rte><rtept lat="44.82" lon="20.45"><name> Beograd </name></rtept>
                   <rtept lat="45.25" lon="19.85"/><rtept lat="bad" lon="19.0"/></rte></gpx>""")
        assertEquals(listOf(Triple("Beograd", 44.82, 20.45), Triple("WP 2", 45.25, 19.85)),
            points(ImportService.parseGpx(context, uri)))
    }

    @Test
    fun kmlReadsLonLatOrderAndSkipsPlacemarksWithoutPoint() {
        // The LineString placemark has no Point and is skipped, so the unnamed point is WP 1: it
        // is counted among the kept placemarks. The trailing altitude 0 after longitude and
        // latitude is ignored.
        val uri = file("route.kml", """
            <kml><Document>
              <Placemark><name>Linija</name><LineString><coordinates>1,2 3,4</coordinates></LineString></Placemark>
              <Placemark><Point><coordinates> 20.45,44.82,0 </coordinates></Point></Placemark>
              <Placemark><name>Novi Sad</name><Point><coordinates>19.85,45.25</coordinates></Point></Placemark>
            </Document></kml>""")
        assertEquals(listOf(Triple("WP 1", 44.82, 20.45), Triple("Novi Sad", 45.25, 19.85)),
            points(ImportService.parseKml(context, uri)))
    }

    @Test
    fun csvFindsColumnsByHeaderAndDropsRowsWithoutCoordinates() {
        // Columns are found by header name, with Longitude before Latitude here. The quotes around
        // Zemun are removed. The row with an empty longitude is dropped, yet the blank-named row
        // is WP 3, numbered by its data row and not by the kept rows, unlike KML.
        val uri = file("route.csv", "Name,Longitude,Latitude\n\"Zemun\",20.41,44.84\nx,,45.0\n,19.85,45.25\n")
        assertEquals(listOf(Triple("Zemun", 44.84, 20.41), Triple("WP 3", 45.25, 19.85)),
            points(ImportService.parseCsv(context, uri)))
    }

    @Test
    fun filesWithoutPointsGiveEmptyLists() {
        assertTrue(ImportService.parseGpx(context, file("empty.gpx", "<gpx><trk/></gpx>")).isEmpty())
        assertTrue(ImportService.parseKml(context, file("broken.kml", "<kml><Placemark>")).isEmpty())
        assertTrue(ImportService.parseCsv(context, file("header.csv", "lat,lon\n")).isEmpty())
        // Headers a and b match no coordinate column, so even the data row 1,2 gives nothing.
        assertTrue(ImportService.parseCsv(context, file("nocols.csv", "a,b\n1,2\n")).isEmpty())
    }
}
