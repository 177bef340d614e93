/*
 * Tests the voyage logs screen over the shared view model, with logs placed through the
 * repository. `show` replaces the stored logs, composes the screen and waits until the view model
 * holds the same number. The filter test re-seeds the logs after each tab click, so they follow
 * the current day. The export test follows the share intent's Uri back through
 * `ImportService.parseGpx`. The delete test pushes a log to the server first, then confirms it is
 * gone both locally and there.
 */
package com.example.riverpilot.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.riverpilot.data.ImportService
import com.example.riverpilot.data.fetchServerVoyageUuids
import com.example.riverpilot.data.pushVoyageAnalytics
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.navigation.data.GpsPoint
import com.example.riverpilot.navigation.data.VoyageLog
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The voyage logs screen: its filters, a GPX export handed to a share intent, and a delete here and on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class StatisticsScreenTest : ScreenTest() {
    /**
     * Taken once when the test instance is built; it gives the logs' start times and the track's
     * timestamps.
     */
    private val now = System.currentTimeMillis()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The screen over just [logs]. */
    private fun show(vararg logs: VoyageLog) {
        runBlocking { repo.replaceVoyageLogs(logs.toList()) }
        compose.setContent { RpTheme { StatisticsScreen(vm) {} } }
        await { vm.voyageLogs.value.takeIf { it.size == logs.size } }
    }

    @Test
    fun logsAreFilteredByDayMonthAndTotal() {
        val names = listOf("Apatin", "Bezdan", "Sombor")
        compose.setContent { RpTheme { StatisticsScreen(vm) {} } }
        // For each tab, whether Apatin, Bezdan and Sombor must show, in that order.
        val expected = mapOf("Ukupno" to listOf(true, true, true), "Mesec" to listOf(true, true, false), "Danas" to listOf(true, false, false))
        expected.forEach { (tab, visible) ->
            compose.onNode(hasText(tab) and hasClickAction()).performClick()
            // The screen takes the day from the clock as its filter or its logs change: after each tab the logs are placed
            // around noon of the day it is, so that a midnight between tabs moves them and the screen's day alike.
            val logs = noonsAround(Calendar.getInstance()).mapIndexed { i, t -> VoyageLog(id = i + 1L, name = names[i], startTimestamp = t) }
            runBlocking { repo.replaceVoyageLogs(logs) }
            // Waits until the view model holds exactly these logs before the filter is checked.
            await { vm.voyageLogs.value.takeIf { it == logs } }
            compose.waitForIdle()
            // The tab name is the failure message, so a mismatch says which filter failed.
            assertEquals(tab, visible, names.map { shown("⚓ $it") })
        }
    }

    @Test
    fun aLogExportedAsGpxIsSharedWithItsTrackPoints() {
        // Three points one minute apart. The exported file must keep their coordinates in order.
        val track = listOf(GpsPoint(1, now, 45.2517, 19.8369), GpsPoint(1, now + 60_000, 45.2600, 19.8500), GpsPoint(1, now + 120_000, 45.2711, 19.8802))
        show(VoyageLog(id = 11, name = "Novi Sad", startTimestamp = now, gpsTrack = track))
        compose.onNodeWithText("Export").performClick()
        compose.onNodeWithText("GPX").performClick()
        // The export starts a chooser, and the share intent is the chooser's `EXTRA_INTENT`.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/gpx+xml", send.type)
        // The shared file is read back by the app's own GPX importer.
        val points = ImportService.parseGpx(app, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)
        assertEquals(track.map { it.latitude to it.longitude }, points.map { it.latitude to it.longitude })
    }

    @Test
    fun aDeletedLogIsGoneHereAndOnTheServer() {
        val log = VoyageLog(id = 21, uuid = "stats-screen-delete", name = "Vukovar", startTimestamp = now)
        // The log is pushed first, so it exists on the server under `K-stats-screen` before the
        // delete.
        runBlocking { assertNotNull(repo.pushVoyageAnalytics(log, "K-stats-screen")) }
        show(log)
        compose.onNodeWithText("Obriši").performClick()
        // The delete asks for confirmation, given by the upper-case button.
        compose.onNodeWithText("OBRIŠI").performClick()
        await { vm.voyageLogs.value.takeIf { it.isEmpty() } }
        // `await` keeps asking the server until the log's uuid is missing from the list it
        // returns.
        val left = await { runBlocking { repo.fetchServerVoyageUuids("K-stats-screen") }?.takeIf { "stats-screen-delete" !in it } }
        assertTrue(left.isEmpty())
    }
}
