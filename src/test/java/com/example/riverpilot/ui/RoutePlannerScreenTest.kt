/*
 * Imports route files through the route planner's file picker. The test answers the picker with a
 * file written to the cache directory, using Robolectric's activity shadow. `setUp` empties the
 * saved routes, so each test starts from none. A GPX route must be saved under its file name
 * without extension and load onto the map in route mode. A file without route points must save
 * nothing and show a refusal.
 */
package com.example.riverpilot.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.navigation.data.NavigationMode
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Routes imported through the route planner's file picker, from no saved routes. */
@RunWith(RobolectricTestRunner::class)
class RoutePlannerScreenTest : ScreenTest() {
    /**
     * Clears the saved routes so the lists and the empty-check below see only what the import
     * adds.
     */
    override fun setUp() = runBlocking { repo.replaceSavedRoutes(emptyList()) }

    /** Picks a file named [name] holding [text] through the screen's import button. */
    private fun pick(name: String, text: String) {
        // The file is written before the screen opens, so the returned Uri points at real content.
        val uri = Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })
        compose.setContent { RpTheme { RoutePlannerScreen(vm) {} } }
        compose.onNodeWithText("Uvezi rutu (GPX, KML, CSV)").performClick()
        val activity = shadowOf(compose.activity)
        // The intent that the import button started for a result is answered with `RESULT_OK` and
        // the file's Uri, as a document picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun anImportedGpxIsListedAndLoadsOntoTheMap() {
        pick("Apatin-Bezdan.gpx", """<gpx><rte><rtept lat="45.67" lon="18.98"/><rtept lat="45.80" lon="18.85"/></rte></gpx>""")
        // The route is saved under the file name without `.gpx`.
        await { vm.uiState.value.savedRoutes.firstOrNull { it.name == "Apatin-Bezdan" } }
        compose.onNodeWithText("Apatin-Bezdan").assertExists()
        compose.onNodeWithText("Učitaj na kartu").performClick()
        val state = vm.uiState.value
        assertEquals(NavigationMode.ROUTE, state.selectedNavMode)
        assertEquals("Apatin-Bezdan", state.loadedRouteName)
        // Both `rtept` points come through, in file order.
        assertEquals(listOf(45.67 to 18.98, 45.80 to 18.85), state.waypoints.map { it.latitude to it.longitude })
    }

    @Test
    fun aFileWithoutWaypointsIsRefused() {
        // A `trk` with no points holds no route points.
        pick("prazna.gpx", "<gpx><trk/></gpx>")
        compose.onNodeWithText("Datoteka nema tačaka rute, ništa nije sačuvano").assertExists()
        assertTrue(runBlocking { repo.savedRoutesFlow.first() }.isEmpty())
    }
}
