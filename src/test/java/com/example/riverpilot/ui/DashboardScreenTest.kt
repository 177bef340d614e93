/*
 * Exercises the dashboard composed over the shared view model `vm`. Positions are fed through
 * `feedPosition`, and readings come from the test `device`. `setUp` seeds a cached licence, knots
 * as the unit and a voice report configuration, which the readouts and the spoken report depend
 * on. Most tests click the screen's buttons and then wait on the view model's state flows, the
 * repository or the server. The clearance test builds a `MapView` of its own and calls
 * `InfraOverlay` directly instead of going through the dashboard.
 */
package com.example.riverpilot.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.example.riverpilot.data.AppDatabase
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.data.VoiceReportConfig
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.hydrometeo.data.RiverClearance
import com.example.riverpilot.riverinfo.data.RiRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The dashboard on the app's view model, with the ESP device and the RiverInfo stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest : ScreenTest() {
    /**
     * Seeds the repository that the screens read. `KNOTS` is why 5 m/s shows as 9.7 čv. The report
     * configuration switches on only speed and state of charge.
     */
    override fun setUp() {
        runBlocking {
            repo.saveLicenseCache(LicenseInfo("lic-dash", "K-dash", "Vuk", listOf(AppModule.BASIC), expiresAt = null, cachedAt = 1L))
            repo.saveUnit("KNOTS")
            repo.saveVoiceReportConfig(VoiceReportConfig(
                reportSpeed = true, reportBearing = false, reportSoc = true, reportVoltage = false, reportSonarDepth = false,
                reportAirTemp = false, reportWaterTemp = false, reportWindSpeed = false,
            ))
        }
    }

    /**
     * Uses `onAllNodesWithText`, so several matching nodes or none do not throw while waiting, for
     * up to 20 000 ms.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theReadoutsShowTheBoatAndAVoyageFromTheButtonsLeavesALog() {
        // Set before composition. Once the sonar is switched on, the readout shows 3.4 m, and the
        // voyage's average depth is 3.4 too.
        device.depthM = 3.4
        compose.setContent { RpTheme { DashboardScreen(vm, {}, {}, {}) } }
        // `t0` is taken before any position, so the log lookup below can tell this voyage from
        // older ones by `startTimestamp >= t0`.
        val t0 = System.currentTimeMillis()
        // This fix comes before the voyage starts, so it is not in the track checked at the end.
        feedPosition(app, vm, 44.7000, 20.1000, speed = 5f, time = t0)
        compose.onNodeWithText("Uključi sonar").performClick()
        waitForText("3.4 m")
        // 5 m/s is 9.72 knots (čvorova).
        compose.onAllNodesWithText("9.7 čv").fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        compose.onNodeWithText("44.70000, 20.10000").assertExists()
        // The chart layers load for the map's box around the boat.
        compose.onNodeWithText("IENC").performClick()
        // The box around 44.70, 20.10 is expected to load exactly one sector. `await` returns the
        // list once it is non-empty.
        assertEquals(setOf("sect_44_20"), await { vm.iencVM.loadedSectors.value.takeIf { it.isNotEmpty() } }.map { it.sectorKey }.toSet())
        compose.onNodeWithText("▶ Započni plovidbu").performClick()
        // This is the only position fed between start and end, so the track should hold just
        // latitude 44.71.
        feedPosition(app, vm, 44.7100, 20.1000, speed = 5f, time = t0 + 10_000)
        compose.onNodeWithText("■ Završi plovidbu").performClick()
        // The log is written asynchronously. The filter skips logs from earlier runs and any whose
        // track is still empty.
        val log = await { runBlocking { repo.voyageLogsFlow.first() }.firstOrNull { it.startTimestamp >= t0 && it.gpsTrack.isNotEmpty() } }
        assertEquals(listOf(44.71), log.gpsTrack.map { it.latitude })
        assertEquals(3.4, log.avgDepthM, 0.001)
    }

    @Test
    fun theTrackOfTheVoyageUnderWayIsDrawnWholeAfterTheDashboardIsLeft() {
        var shown by mutableStateOf(true)
        compose.setContent { RpTheme { if (shown) DashboardScreen(vm, {}, {}, {}) } }
        val t0 = System.currentTimeMillis()
        feedPosition(app, vm, 44.7000, 20.1000, time = t0)
        compose.onNodeWithText("▶ Započni plovidbu").performClick()
        feedPosition(app, vm, 44.7100, 20.1000, time = t0 + 10_000)
        feedPosition(app, vm, 44.7200, 20.1000, time = t0 + 20_000)
        // Dropping the dashboard from composition and adding it back builds a new map. The track
        // drawn on it must still hold 44.71 and 44.72 from before, plus 44.73 fed afterwards. The
        // 44.70 fix came before the start.
        shown = false
        compose.waitForIdle()
        shown = true
        feedPosition(app, vm, 44.7300, 20.1000, time = t0 + 30_000)
        compose.waitForIdle()
        // The track is the last line on the map, after the route's.
        fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // `find` walks the view tree depth first from the decor view and returns the first
        // `MapView`. The `!!` fails the test if none was built.
        val track = find(compose.activity.window.decorView)!!.overlays.filterIsInstance<Polyline>().last()
        assertEquals(listOf(44.71, 44.72, 44.73), track.actualPoints.map { it.latitude })
    }

    @Test
    fun aQuickReportReachesTheServerAndItsConfirmationClears() {
        compose.setContent { RpTheme { DashboardScreen(vm, {}, {}, {}) } }
        feedPosition(app, vm, 45.1500, 19.2000)
        // The quick-report menu can only offer `Plutajuće stablo` once the report types have
        // loaded.
        await { vm.riReportTypes.value.takeIf { it.isNotEmpty() } }
        compose.onNodeWithText("⚠️ Prijavi").performClick()
        compose.onNodeWithText("Plutajuće stablo", substring = true).performClick()
        waitForText("✅ Plutajuće stablo — prijavljeno")
        // A separate `RiRepository` asks the server, under another key, for reports near 45.15,
        // 19.20. This checks the report outside the app's own state; its type id is `log`.
        val near = runBlocking { RiRepository(app, AppDatabase.getInstance(app)).fetchNearbyReports("K-dash-other", 45.15, 19.20, 1.0) }
        assertEquals(listOf("log"), near.map { it.typeId })
        // The confirmation is transient: the test waits up to 20 000 ms for it to disappear.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("✅ Plutajuće stablo — prijavljeno").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theVoiceReportSpeaksTheReadoutsSwitchedOnAndShowsWhileItIsSpoken() {
        device.setSensor("sensor-state_of_charge", 76.0, "%")
        device.setSensor("sensor-battery_voltage", 13.2, "V")
        compose.setContent { RpTheme { DashboardScreen(vm, {}, {}, {}) } }
        feedPosition(app, vm, 44.7000, 20.1000, speed = 5f)
        // Both readings must be in the view model before the button is pressed, so the report has
        // them to speak.
        await { vm.uiState.value.takeIf { it.voltage == 13.2 && it.percentage == 76.0 } }
        compose.onNodeWithText("🔊 Glasovni izveštaj").performClick()
        // Robolectric's shadow of `reportTts` records the last spoken text and holds the utterance
        // progress listener.
        val tts = shadowOf(vm.reportTts)
        // The report reads the stored switches first: the main looper runs until it speaks.
        await { tts.lastSpokenText }
        // Speed and SoC are switched on; the voltage, which the device also sends, is off.
        assertEquals("Brzina 9.7 čv. Napunjenost baterije 76 %", tts.lastSpokenText)
        compose.waitForIdle()
        // The test calls the listener as the engine would, with the utterance id `report`.
        // `_isSpeaking` and the button label follow `onStart` and `onDone`.
        tts.utteranceProgressListener.onStart("report")
        assertTrue(vm._isSpeaking.value)
        waitForText("🔊 Čitam izveštaj…")
        tts.utteranceProgressListener.onDone("report")
        assertFalse(vm._isSpeaking.value)
        waitForText("🔊 Glasovni izveštaj")
    }

    @Test
    fun fullScreenFromItsButtonEndsWhenTheScreenIsLeft() {
        var shown by mutableStateOf(true)
        compose.setContent { RpTheme { if (shown) DashboardScreen(vm, {}, {}, {}) } }
        // The ⛶ button sets `isFullscreenMode` in the view model's state. Removing the screen from
        // composition must clear it again.
        compose.onNodeWithText("⛶").performClick()
        compose.waitForIdle()
        assertTrue(vm.uiState.value.isFullscreenMode)
        shown = false
        compose.waitForIdle()
        assertFalse(vm.uiState.value.isFullscreenMode)
    }

    @Test
    fun clearanceChipsCloserThanAChipIsWideAreNotBothPlacedOnTheMap() {
        // A 1000×1000 px map, measured and laid out at zoom 14 around 44.8, 20.4, so its
        // projection can turn pixels into coordinates.
        val map = MapView(compose.activity).apply {
            controller.setZoom(14.0); controller.setCenter(GeoPoint(44.8, 20.4))
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 1000)
        }
        val dp = app.resources.displayMetrics.density
        // Two anchors 25 dp apart on one row: each chip is at least 30 dp wide.
        val (a, b) = listOf(500f, 500f + 25 * dp).map { map.projection.fromPixels(it.toInt(), 500) }
        val tapped = mutableListOf<String>()
        val overlay = InfraOverlay(app).apply {
            enabledLayers = setOf("clearance")
            clearances = listOf(RiverClearance("A", 5.0, lat = a.latitude, lon = a.longitude), RiverClearance("B", 5.0, lat = b.latitude, lon = b.longitude))
            onClearanceTap = { tapped += it.name }
        }
        // The overlay is drawn once before the taps, so the chips have been placed when the taps
        // are hit-tested.
        overlay.draw(Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)), map, false)
        // A tap at the middle of each chip, 13 dp below its anchor.
        for (x in listOf(500f, 500f + 25 * dp)) overlay.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 500f + 13 * dp, 0), map)
        // Only A answers. B, whose anchor is closer than a chip's width, is not placed, so its tap
        // does not reach `onClearanceTap`.
        assertEquals(listOf("A"), tapped)
    }
}
