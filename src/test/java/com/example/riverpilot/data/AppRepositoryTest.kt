/*
 * Exercises AppRepository by writing through its save, insert, replace and delete calls and then
 * reading the first value of the matching flows. Some tests need a known starting state, so they
 * set it up first: they remove the bottom-bar key or replace each list with an empty one. Most
 * assertions compare whole data-class values, so every field of a config, snapshot or log has to
 * come back unchanged for them to pass.
 */
package com.example.riverpilot.data

import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import com.example.riverpilot.navigation.data.FavoriteLocation
import com.example.riverpilot.navigation.data.GpsPoint
import com.example.riverpilot.navigation.data.NamedWaypoint
import com.example.riverpilot.navigation.data.SavedRoute
import com.example.riverpilot.navigation.data.VoyageLog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    /**
     * A new instance is built for each test method, but the data sits in storage reached through
     * the context, not in this object.
     */
    private val repo = AppRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun aCriticalDepthBelowZeroIsReadAsTheDefault() = runBlocking {
        // After saving -2.0, the flow reads back the default 1.0, so a negative depth never
        // reaches callers. The test does not show whether the value is refused on save or replaced
        // on read.
        repo.saveCriticalDepth(-2.0)
        assertEquals(1.0, repo.criticalDepthFlow.first(), 0.0)
    }

    @Test
    fun bottomBarDefaultsAndNoticesExpandToTheirSeries() = runBlocking {
        // Removing the key straight from the DataStore returns the bar to its unset state, so the
        // flow must supply its default of battery and route planner.
        repo.context.dataStore.edit { it.remove(repo.BOTTOM_NAV_KEY) }
        assertEquals(setOf("battery", "route-planner"), repo.bottomNavItemsFlow.first())
        // Saving the group name notices reads back as fairway plus NOTICE_SERIES, so the group is
        // expanded into its series on the way in or out.
        repo.saveIencEnabledLayers(setOf("fairway", "notices"))
        assertEquals(setOf("fairway") + repo.NOTICE_SERIES, repo.iencEnabledLayersFlow.first())
    }

    @Test
    fun jsonBackedConfigsComeBackWhole() = runBlocking {
        // Data-class equality checks every field, both the ones set to false or true here and the
        // defaults left untouched.
        val panels = PanelConfig(showMovingAvgSpeed = false, showUvIndex = false)
        val report = VoiceReportConfig(reportSpeed = false, reportVoltage = true, reportElapsedTime = true)
        repo.savePanelConfig(panels)
        repo.saveVoiceReportConfig(report)
        assertEquals(panels, repo.panelConfigFlow.first())
        assertEquals(report, repo.voiceReportConfigFlow.first())
    }

    @Test
    fun licenceCacheKeepsModulesExclusionsAndExpiry() = runBlocking {
        // The expiry is in the past, so status must be EXPIRED. ROUTE_PLANNING appears both in
        // modules and in excludedModules, and hasModule lets the exclusion win.
        val info = LicenseInfo(
            licenseId = "lic1", key = "123456", userName = "Marko",
            modules = listOf(AppModule.MESSENGER, AppModule.ROUTE_PLANNING),
            excludedModules = listOf(AppModule.ROUTE_PLANNING),
            expiresAt = "2020-01-01 00:00:00", cachedAt = 1_000L, cohort = "beta_founder", founderSeq = 7)
        repo.saveLicenseCache(info)
        val cached = repo.licenseCacheFlow.first()!!
        assertEquals(info, cached)
        assertEquals(LicenseStatus.EXPIRED, cached.status)
        assertTrue(cached.hasModule(AppModule.MESSENGER))
        assertFalse(cached.hasModule(AppModule.ROUTE_PLANNING))

        // The key is saved just before clearing, yet it reads back as an empty string, so
        // clearLicenseCache empties the stored key as well as nulling the cache.
        repo.saveLicenseKey("123456")
        repo.clearLicenseCache()
        assertNull(repo.licenseCacheFlow.first())
        assertEquals("", repo.licenseKeyFlow.first())
    }

    @Test
    fun settingsSnapshotRestoresTheSettingsItWasTakenFrom() = runBlocking {
        repo.saveCaptainName("Ana")
        repo.saveIp("10.0.0.7")
        repo.saveUnit("KNOTS")
        repo.saveBottomNavItems(setOf("battery"))
        repo.savePanelConfig(PanelConfig(showWind = false))
        repo.saveCriticalDepth(2.5)
        // The snapshot is taken after six settings are set, and then each of them is changed
        // before the restore.
        val snapshot = repo.buildSettingsSnapshot()

        repo.saveCaptainName("Other")
        repo.saveIp("10.0.0.9")
        repo.saveUnit("KMH")
        repo.saveBottomNavItems(emptySet())
        repo.savePanelConfig(PanelConfig())
        repo.saveCriticalDepth(0.9)
        repo.restoreSettings(snapshot)

        // Comparing a fresh snapshot with the old one covers every field the snapshot holds,
        // including any that are not asserted one by one below.
        assertEquals(snapshot, repo.buildSettingsSnapshot())
        assertEquals("Ana", repo.captainNameFlow.first())
        assertEquals("10.0.0.7", repo.espIpFlow.first())
        assertEquals("KNOTS", repo.unitFlow.first())
        assertEquals(setOf("battery"), repo.bottomNavItemsFlow.first())
        assertEquals(PanelConfig(showWind = false), repo.panelConfigFlow.first())
        assertEquals(2.5, repo.criticalDepthFlow.first(), 0.0)
    }

    @Test
    fun favouritesRoutesAndVoyageLogsInsertReplaceAndDelete() = runBlocking {
        // The lists are emptied first so that rows left over cannot change the ids and names
        // asserted below.
        repo.replaceFavoriteLocations(emptyList())
        repo.replaceSavedRoutes(emptyList())
        repo.replaceVoyageLogs(emptyList())

        repo.insertFavoriteLocation(FavoriteLocation(1, "Marina", 44.8, 20.4))
        repo.insertFavoriteLocation(FavoriteLocation(2, "Ušće", 44.82, 20.44))
        repo.deleteFavoriteLocation(1)
        assertEquals(listOf(2L), repo.favoriteLocationsFlow.first().map { it.id })

        val route = SavedRoute(id = 5, name = "Dunav", waypoints = listOf(NamedWaypoint(1, "A", 44.8, 20.4)))
        repo.insertSavedRoute(route)
        // Inserting a route whose id is already present replaces that row instead of adding a
        // second one: one route remains, with the new name.
        repo.insertSavedRoute(route.copy(name = "Dunav 2"))
        assertEquals(listOf("Dunav 2"), repo.savedRoutesFlow.first().map { it.name })
        repo.deleteSavedRoute(5)
        assertTrue(repo.savedRoutesFlow.first().isEmpty())

        val log = VoyageLog(id = 9, name = "Jutro", distanceKm = 12.5, gpsTrack = listOf(GpsPoint(0, 1, 44.8, 20.4)))
        repo.insertVoyageLog(log)
        // The later comparison uses the copy that ensureVoyageUuid returns, so the stored row must
        // hold the same uuid as that copy.
        val stamped = repo.ensureVoyageUuid(log)
        repo.updateVoyageSyncedAt(9, "2026-12-12 10:00:00.000Z")
        // updateVoyageSyncedAt on id 9 may change only syncedAt; every other field must still
        // equal the stamped copy.
        assertEquals(listOf(stamped.copy(syncedAt = "2026-12-12 10:00:00.000Z")), repo.voyageLogsFlow.first())
        repo.deleteVoyageLog(9)
        assertTrue(repo.voyageLogsFlow.first().isEmpty())

        // replace drops the whole previous list, so only the new favourite remains.
        repo.replaceFavoriteLocations(listOf(FavoriteLocation(3, "Zemun", 44.84, 20.41)))
        assertEquals(listOf("Zemun"), repo.favoriteLocationsFlow.first().map { it.name })
    }
}
