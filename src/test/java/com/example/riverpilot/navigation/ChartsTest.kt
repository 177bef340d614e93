/*
 * Checks IENC chart loading against Backend. A view model given a viewport and switched on must
 * list the available regions. It must then load that viewport's static bundle, split into one
 * sector entry per layer. The bundle repository on its own must also fetch a sector when the chart
 * date contains slashes.
 */
package com.example.riverpilot.navigation

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.riverpilot.navigation.data.IencLayer
import com.example.riverpilot.navigation.data.IencRepository
import com.example.riverpilot.navigation.data.LayerBundleRepository
import com.example.riverpilot.navigation.ui.IencViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.BoundingBox
import org.robolectric.RobolectricTestRunner
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class ChartsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Backend is started before each test, so every repository call here has a server to reach.
     */
    @Before
    fun startBackend() = Backend.start()

    @Test
    fun regionsLoadAndTheViewportsBundleSplitsIntoOneSectorPerLayer() = runBlocking {
        val vm = IencViewModel(CoroutineScope(SupervisorJob() + Dispatchers.IO), IencRepository(context), LayerBundleRepository(context))
        // osmdroid's BoundingBox takes north, east, south and west, so the viewport spans 44.7 to
        // 44.9 N and 20.3 to 20.6 E at zoom 12. It lies wholly between 44 and 45 N and between 20
        // and 21 E, and only sect_44_20 is expected.
        vm.onBboxChanged(BoundingBox(44.9, 20.6, 44.7, 20.3), 12.0)
        vm.toggleEnabled()
        // Both flows are awaited for their first non-empty value, bounded to 20 s, because loading
        // runs on Dispatchers.IO after the toggle.
        assertEquals(listOf("dunav-rs"), withTimeout(20_000) { vm.regions.first { it.isNotEmpty() } }.map { it.region })
        val sectors = withTimeout(20_000) { vm.loadedSectors.first { it.isNotEmpty() } }
        // Each sector's geojson is parsed and its features counted per layer. Five layers with six
        // features in all are expected, and MARKERS is the only layer with two.
        val featuresPerLayer = sectors.associate { it.layer to JSONObject(it.geojson).getJSONArray("features").length() }
        assertEquals(mapOf(IencLayer.FAIRWAY to 1, IencLayer.MARKERS to 2, IencLayer.BRIDGES to 1, IencLayer.BUOYS to 1,
            IencLayer.NOTICES_ZABRANE to 1), featuresPerLayer)
        assertEquals(setOf("dunav-rs"), sectors.map { it.region }.toSet())
        assertEquals(setOf("sect_44_20"), sectors.map { it.sectorKey }.toSet())
    }

    @Test
    fun aChartDateWithSlashesStillBringsTheBundle() = runBlocking {
        val sectors = LayerBundleRepository(context).fetchStaticSectors("dunav-rs", "sect_44_20", "RS", "2024/05/01")
        assertEquals(setOf("sect_44_20"), sectors.map { it.sectorKey }.toSet())
    }
}
