package com.example.riverpilot.ui

import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.data.fetchServerVoyageLogs
import com.example.riverpilot.navigation.data.NamedWaypoint
import com.example.riverpilot.navigation.data.NavigationMode
import com.example.riverpilot.navigation.data.SavedRoute
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Voyages, routes and the voice officer's actions through the view model, with fixes from the phone's location manager. */
@RunWith(RobolectricTestRunner::class)
class VoyageTest : ViewModelTest() {

    @Test
    fun aVoyageIsRecordedKeptAndSentToTheServer() {
        runBlocking { repo.saveLicenseCache(LicenseInfo("lic-v", "K-voyage-vm", "Marko", listOf(AppModule.BASIC), expiresAt = null, cachedAt = 1L)) }
        val vm = viewModel()
        // The voyage starts only once the cached licence is loaded, so the finished log can be
        // synced and later fetched from the server under its key, K-voyage-vm.
        await { vm.licenseInfo.value }
        vm.startVoyage()
        // Fixes arrive at t0 + 10, 20 and 30 s, each 0.01° further north. That gives 2.22 km over
        // two legs and 30 s from the start to the last fix, while the S4 band gets 20 s, from the
        // two 10 s gaps between fixes.
        val t0 = vm.uiState.value.activeVoyage.startTime
        // 0.01° of latitude is about 1.11 km; 4 m/s is 7.78 kn, in the S4 band (7–10 kn).
        listOf(45.3000, 45.3100, 45.3200).forEachIndexed { i, lat -> feedPosition(app, vm, lat, 19.6000, speed = 4f, time = t0 + 10_000L * (i + 1)) }
        vm.stopVoyage()
        // Waits for this voyage's stored log to be marked synced, so the server fetch below finds
        // it; the list must then hold exactly that one uuid.
        val log = await { runBlocking { repo.voyageLogsFlow.first() }.firstOrNull { it.syncedAt != null && it.startTimestamp == t0 } }
        assertEquals(2.22, log.distanceKm, 0.02)
        assertEquals(30L, log.durationSeconds)
        assertEquals(4 * 3.6 / 1.852, log.maxSpeedKnots, 0.001)
        // The average runs over the whole 30 s: 2.22 km is about 1.20 nm, which comes to about 144
        // kn.
        assertEquals(log.distanceKm / 1.852 / (30 / 3600.0), log.avgSpeedKnots, 0.001)
        assertEquals(3, log.gpsTrack.size)
        val session = runBlocking { repo.allSessions.first() }.single { it.sessionId == log.id }
        assertEquals(20L, session.speed4Seconds)
        assertEquals(listOf(log.uuid), runBlocking { repo.fetchServerVoyageLogs("K-voyage-vm") }!!.map { it.uuid })
    }

    @Test
    fun aLoadedRouteGivesDistanceAndTimeToGoUntilStopRoute() {
        val vm = viewModel()
        // From 44.83 the first waypoint lies 0.02° north, about 2.22 km away, and the second
        // another 2.22 km beyond it. At 5 m/s (18 km/h), the 4.45 km take about 890 s.
        vm.loadRoute(SavedRoute(name = "Zemun–Pančevo", waypoints = listOf(NamedWaypoint(1, "A", 44.85, 20.40), NamedWaypoint(2, "B", 44.87, 20.40))))
        feedPosition(app, vm, 44.83, 20.40, speed = 5f)
        val state = vm.uiState.value
        assertEquals(NavigationMode.ROUTE, state.selectedNavMode)
        assertEquals(2.22, state.dtgToWp1Km, 0.02)
        assertEquals(4.45, state.dtgKm, 0.03)
        assertEquals(4.45 / 1.852 / (5 * 3.6 / 1.852) * 3600, state.eteSeconds.toDouble(), 10.0)
        // STOP_ROUTE, with no speech, sends the view model from ROUTE back to FREE navigation.
        vm.voiceAssistant.onActionRequested!!("STOP_ROUTE", null)
        assertEquals(NavigationMode.FREE, vm.uiState.value.selectedNavMode)
    }

    @Test
    fun theVoiceOfficerStartsAVoyage() {
        val vm = viewModel()
        vm.voiceAssistant.onActionRequested!!("START_VOYAGE", null)
        assertTrue(vm.uiState.value.isTracking)
    }
}
