/*
 * Runs AppRepository's server jobs against Backend and checks each result through the repository's
 * flows or straight in Backend's collections. Backend.failingHosts makes the named hosts fail,
 * which lets the tests reach each job's fallback path. The @After step empties it so failures do
 * not carry into the next test. Several tests check that a failed or empty job returns null or
 * false instead of throwing.
 */
package com.example.riverpilot.data

import androidx.test.core.app.ApplicationProvider
import com.example.riverpilot.navigation.data.FavoriteLocation
import com.example.riverpilot.navigation.data.GpsPoint
import com.example.riverpilot.navigation.data.SavedRoute
import com.example.riverpilot.navigation.data.VoyageLog
import com.example.riverpilot.selfhealing.data.DeviceLogger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

/** The data layer's server jobs, through AppRepository, against the local stand-in (stubs/backend). */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val repo = AppRepository(ApplicationProvider.getApplicationContext())

    @Before
    fun startBackend() = Backend.start()

    @After
    fun serveAllHosts() = Backend.failingHosts.clear()

    @Test
    fun updateCheckReadsTheChannelsVersionOverHttps() = runBlocking {
        // One host is made to fail, so both channel versions must be found on the other. An
        // unknown channel gives null.
        Backend.failingHosts += "127.0.0.1"
        assertEquals(364, repo.checkForUpdate("main")!!.build)
        assertEquals("2.1.0-beta", repo.checkForUpdate("feature/river_info")!!.version)
        assertNull(repo.checkForUpdate("nightly"))
    }

    @Test
    fun apkDownloadReportsProgressAndWritesTheFile() = runBlocking {
        val progress = mutableListOf<Float>()
        // Each progress value is appended as it arrives. The test requires values that never
        // decrease and end at exactly 1f, and a file of the full served length.
        val file = repo.downloadApk(repo.checkForUpdate("main")!!.downloadUrl) { progress += it }
        assertEquals(262144L, file.length())
        assertEquals(1f, progress.last())
        assertEquals(progress.sorted(), progress)
    }

    @Test
    fun changelogEntriesCarryBuildAndHighlights() = runBlocking {
        val first = repo.fetchChangelog().first()
        assertEquals(364, first.build)
        assertEquals(listOf("Brže učitavanje karata", "Ispravljen prikaz dubine"), first.highlights)
    }

    @Test
    fun backupPushedThenPulledRestoresSettingsVoyagesRoutesAndFavourites() = runBlocking {
        val voyage = VoyageLog(id = 1, name = "Sava", distanceKm = 8.0)
        val route = SavedRoute(id = 2, name = "Do Zemuna")
        val favourite = FavoriteLocation(3, "Marina Dorćol", 44.83, 20.47)
        repo.saveCaptainName("Petar")
        repo.replaceVoyageLogs(listOf(voyage))
        repo.replaceSavedRoutes(listOf(route))
        repo.replaceFavoriteLocations(listOf(favourite))
        assertTrue(repo.pushBackup("K-backup"))
        // A positive updatedAt after the push shows the server holds settings for this key.
        assertTrue(repo.checkSettingsUpdatedAt("K-backup") > 0)
        // The expected voyages are read after the push rather than taken from voyage, so any field
        // the push writes back onto the logs is part of what the pull must restore.
        val pushedVoyages = repo.voyageLogsFlow.first()

        repo.saveCaptainName("Neko drugi")
        repo.replaceVoyageLogs(emptyList())
        repo.replaceSavedRoutes(emptyList())
        repo.replaceFavoriteLocations(emptyList())
        assertTrue(repo.pullBackup("K-backup"))

        assertEquals("Petar", repo.captainNameFlow.first())
        assertEquals(pushedVoyages, repo.voyageLogsFlow.first())
        assertEquals(listOf("Do Zemuna"), repo.savedRoutesFlow.first().map { it.name })
        assertEquals(listOf(favourite), repo.favoriteLocationsFlow.first())
        // A key with no backup returns false.
        assertFalse(repo.pullBackup("K-none"))
    }

    @Test
    fun voyageLogIsPushedListedBackAndDeleted() = runBlocking {
        val log = VoyageLog(id = 7, uuid = "uuid-voyage-7", name = "Jutarnja", departure = "Beograd", arrival = "Pančevo",
            startTimestamp = 1_000, endTimestamp = 4_600_000, durationSeconds = 4_599, distanceKm = 21.4,
            maxSpeedKnots = 9.5, gpsTrack = listOf(GpsPoint(7, 1_000, 44.81, 20.46, 8.2f)))
        // A non-null result means the push succeeded; the voyage is then listed by its uuid under
        // the same license key.
        assertNotNull(repo.pushVoyageAnalytics(log, "K-voyage"))
        assertEquals(setOf("uuid-voyage-7"), repo.fetchServerVoyageUuids("K-voyage"))
        val listed = repo.fetchServerVoyageLogs("K-voyage")!!.single()
        assertEquals(listOf("Jutarnja", "Beograd", "Pančevo"), listOf(listed.name, listed.departure, listed.arrival))
        assertEquals(21.4, listed.distanceKm, 0.0)
        // Only track coordinates are compared, so other point fields such as speed need not
        // survive the round trip.
        assertEquals(log.gpsTrack.map { it.latitude to it.longitude }, listed.gpsTrack.map { it.latitude to it.longitude })

        // With both servers failing the lookup, nothing is reported deleted.
        Backend.failingHosts += setOf("www.update-server.example", "127.0.0.1")
        assertFalse(repo.deleteVoyageFromServer("uuid-voyage-7"))
        Backend.failingHosts.clear()
        // Once the hosts answer again, the delete succeeds and the uuid no longer appears for the
        // key.
        assertTrue(repo.deleteVoyageFromServer("uuid-voyage-7"))
        assertEquals(emptySet<String>(), repo.fetchServerVoyageUuids("K-voyage"))
    }

    @Test
    fun vesselStateIsCreatedThenPatched() = runBlocking {
        // Two syncs for one license leave a single vessel_state record: the second one patches it,
        // so it holds the newer sog 7.5 and distance 70.0.
        repo.syncVesselState("K-vessel", 44.8, 20.4, 5.0, 90f, 80.0, 3.1, true, "Novi Sad", 75.0)
        repo.syncVesselState("K-vessel", 44.9, 20.3, 7.5, 95f, 78.0, 2.9, true, "Novi Sad", 70.0)
        val states = Backend.collections["vessel_state"]!!.filter { it["license_id"].asString == "K-vessel" }
        assertEquals(1, states.size)
        assertEquals(7.5, states[0]["sog"].asDouble, 0.0)
        assertEquals(70.0, states[0]["distance_to_destination_km"].asDouble, 0.0)
    }

    @Test
    fun deviceLogsUploadAndClearTheBuffer() = runBlocking {
        DeviceLogger.clear()
        DeviceLogger.w("BmsReconnect", "SSE prekinut")
        DeviceLogger.e("RiverPilotBMS", "Neispravan JSON")
        // A successful upload empties DeviceLogger and keeps the messages in logging order. A
        // second upload with nothing buffered returns false.
        assertTrue(repo.uploadDeviceLogs("K-logs", "device-logs"))
        assertEquals(0, DeviceLogger.size())
        assertEquals(listOf("SSE prekinut", "Neispravan JSON"), Backend.deviceLogs["device-logs"]!!.map { it["msg"].asString })
        assertFalse(repo.uploadDeviceLogs("K-logs", "device-logs"))
    }

    @Test
    fun systemConfigFetchWritesTheSettingsTheAppReads() = runBlocking {
        // fetchSystemConfig stores what it receives into the settings these flows read. The port
        // comes back as the string "1884", and the allowed layers come back per country as sets.
        repo.fetchSystemConfig()
        assertEquals("mqtt.riverpilot.example", repo.mqttHostFlow.first())
        assertEquals("1884", repo.mqttPortFlow.first())
        assertEquals("owm", repo.activeMeteoServiceFlow.first())
        assertEquals("owm-demo-key", repo.owmApiKeyFlow.first())
        assertEquals(setOf("fairway", "bridges"), repo.allowedLayersByCountryFlow.first()["RS"])
        assertEquals(3, repo.voiceAssistantPromptVersionFlow.first())
        assertTrue(repo.voiceAssistantPromptFlow.first().startsWith("Ti si prvi oficir"))
        assertEquals(14.0, repo.defaultMapZoomFlow.first(), 0.0)
    }

    @Test
    fun lanFallbackAnswersWhenThePublicServerFails() = runBlocking {
        Backend.failingHosts += "www.riverpilot.example"
        // With the public host failing, the changelog still arrives from the fallback, ordered
        // newest build first.
        assertEquals(listOf(364, 363), repo.fetchChangelog().map { it.build })
    }
}
