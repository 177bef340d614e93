/*
 * Composes the RiverInfo nearby list and the report form over a view model that holds a cached
 * licence for K-ri-app. A separate RiRepository files and reads reports as another captain. The
 * position is fed before each screen is composed, and the view model's flows are awaited before
 * each tap or assertion. The last test holds the Compose clock still so it can leave and reopen
 * the form inside the delay after a submit, and checks that the close callback never fires.
 */
package com.example.riverpilot.riverinfo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.riverinfo.data.RiRepository
import com.example.riverpilot.riverinfo.ui.RiNearbyScreen
import com.example.riverpilot.riverinfo.ui.RiReportScreen
import com.example.riverpilot.data.AppDatabase
import com.example.riverpilot.ui.await
import com.example.riverpilot.ui.feedPosition
import com.example.riverpilot.ui.ScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The nearby reports and the report form, on a cached licence, against the RiverInfo stand-in. */
@RunWith(RobolectricTestRunner::class)
class RiverInfoScreensTest : ScreenTest() {
    /**
     * The licence is cached here so the screens act as captain K-ri-app.
     */
    override fun setUp() {
        runBlocking { repo.saveLicenseCache(LicenseInfo("lic-ri", "K-ri-app", "Ana", listOf(AppModule.BASIC), expiresAt = null, cachedAt = 1L)) }
    }
    /**
     * A second repository on the same app and database, used to act as another captain and to read
     * what the server holds.
     */
    private val server = RiRepository(app, AppDatabase.getInstance(app))

    @Test
    fun aNearbyReportIsConfirmedFromTheList() {
        // The report sits about 1.4 km from the position fed below and is filed under another
        // captain's key.
        runBlocking { server.submitReport("K-ri-other", "log", 45.60, 19.00, "Stablo kod Bezdana") }
        feedPosition(app, vm, 45.61, 19.01)
        compose.setContent { RpTheme { RiNearbyScreen(vm, {}, {}) } }
        await { vm.nearbyReports.value.firstOrNull { it.description == "Stablo kod Bezdana" } }
        // The button's label carries the confirmation count, which is 0 before the tap. After the
        // tap the count is awaited at 1.
        compose.onNodeWithText("✓ Potvrdi  0").performClick()
        assertEquals("ok", await { vm.riConfirmResult.value })
        await { vm.nearbyReports.value.firstOrNull { it.confirmedCount == 1 } }
    }

    @Test
    fun aSubmittedReportLandsOnTheServer() {
        feedPosition(app, vm, 45.90, 18.90)
        compose.setContent { RpTheme { RiReportScreen(vm) {} } }
        await { vm.riReportTypes.value.takeIf { it.isNotEmpty() } }
        compose.onNodeWithText("Plutajuće stablo").performClick()
        compose.onNodeWithText("Kratak opis situacije...").performTextInput("Stablo kod Apatina")
        compose.onNodeWithText("Pošalji prijavu").performClick()
        assertEquals("ok", await { vm.riSubmitState.value?.takeIf { it != "sending" } })
        // Another captain's query within 5 km of the same point must return exactly the one report
        // sent from the form.
        val near = runBlocking { server.fetchNearbyReports("K-ri-other", 45.90, 18.90, 5.0) }
        assertEquals(listOf("Stablo kod Apatina"), near.map { it.description })
    }

    @Test
    fun leavingRightAfterASubmitDoesNotCloseTheNextVisit() {
        feedPosition(app, vm, 43.30, 21.90)
        // shown removes and restores the form. Because it is snapshot state, flipping it
        // recomposes the content.
        var shown by mutableStateOf(true)
        var closed = 0
        compose.setContent { RpTheme { if (shown) RiReportScreen(vm) { closed++ } } }
        await { vm.riReportTypes.value.takeIf { it.isNotEmpty() } }
        compose.onNodeWithText("Plutajuće stablo").performClick()
        // With autoAdvance off, the Compose clock moves only through the advance calls below, so
        // the delayed close after the submit can be overtaken.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Pošalji prijavu").performClick()
        assertEquals("ok", await { vm.riSubmitState.value?.takeIf { it != "sending" } })
        compose.mainClock.advanceTimeByFrame()
        // Back before the 1.5 s are up, then the form again.
        compose.runOnUiThread { shown = false }
        compose.mainClock.advanceTimeByFrame()
        compose.runOnUiThread { shown = true }
        // Two seconds passes the 1.5 s delay that the submit started, so any close left over from
        // it would have run by now.
        compose.mainClock.advanceTimeBy(2_000)
        assertEquals(0, closed)
    }
}
