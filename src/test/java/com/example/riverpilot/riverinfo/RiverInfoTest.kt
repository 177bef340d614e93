/*
 * Exercises RiRepository against Backend with a fresh database for each test. Before each test the
 * backend is started, the AppDatabase singleton is dropped and the RiverInfo cache is cleared.
 * After each test the database is closed and the singleton dropped again. The tests cover the type
 * and config sync, the submit, merge and vote replies, and an offline queue drained by sync.
 */
package com.example.riverpilot.riverinfo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.riverpilot.data.AppDatabase
import com.example.riverpilot.riverinfo.data.RiRepository
import com.example.riverpilot.ui.clearRiCache
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

/** RiverInfo reports through RiRepository against the report server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RiverInfoTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A reflective handle on AppDatabase's static INSTANCE field. set(null, null) clears it, and
     * the null receiver is allowed because the field is static.
     */
    private val db = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    private lateinit var repo: RiRepository

    @Before
    fun setUp() {
        Backend.start()
        // Cleared before the repository is built, so getInstance creates a new database instead of
        // returning the one from an earlier test.
        db.set(null, null)
        clearRiCache(context)
        repo = RiRepository(context, AppDatabase.getInstance(context))
    }

    @After
    fun closeDatabase() {
        // Closed before the field is cleared, so the instance that gets dropped is the one that
        // was closed.
        AppDatabase.getInstance(context).close()
        db.set(null, null)
    }

    @Test
    fun configAndActiveTypesAreCachedAndFetchedAgainOnlyOnANewVersion() = runBlocking {
        val (config, types) = repo.syncRiTypesIfNeeded("K-ri")!!
        assertEquals(25.0, config.nearbyRadiusKm, 0.0)
        assertEquals(listOf("ice", "log"), types.map { it.id })
        assertEquals(types, repo.getCachedReportTypes())
        assertEquals(config, repo.getCachedConfig())
        // A second sync with no new version on the server returns null, while the cache keeps what
        // was asserted above.
        assertNull(repo.syncRiTypesIfNeeded("K-ri"))
    }

    @Test
    fun aReportIsCreatedThenMergedAndASecondVoteIsRefused() = runBlocking {
        assertEquals("new", repo.submitReport("K-a", "log", 44.70, 20.10, "Stablo", captainName = "Ana"))
        // This report is of the same type and about 70 m from the first, and the server joins it
        // to that report.
        assertEquals("merged", repo.submitReport("K-b", "log", 44.7005, 20.1005, "Isto stablo"))
        // K-b has already been counted through its merged report, so a second report at the same
        // point is refused.
        assertEquals("already_confirmed", repo.submitReport("K-b", "log", 44.7, 20.1, ""))
        val report = repo.fetchNearbyReports("K-c", 44.70, 20.10, 1.0).single()
        // The merge counted K-b's report as one confirmation.
        assertEquals(1, report.confirmedCount)
        assertEquals("ok", repo.confirmReport("K-c", report.id, "confirm"))
        assertEquals("already_voted", repo.confirmReport("K-c", report.id, "deny"))
        assertEquals("confirmed", repo.fetchNearbyReports("K-c", 44.70, 20.10, 1.0).single().status)
    }

    @Test
    fun aReportQueuedOfflineIsSentOnSync() = runBlocking {
        // Queued with no captain key; the key is supplied only when syncPendingReports sends the
        // report.
        repo.queueReportOffline("ice", 44.60, 21.00, "Led kod Smedereva")
        repo.syncPendingReports("K-offline")
        assertEquals(emptyList<Any>(), AppDatabase.getInstance(context).pendingRiReportDao().getPending())
        // The same captain at the same spot is refused, which shows the queued report was sent
        // under K-offline.
        assertEquals("already_confirmed", repo.submitReport("K-offline", "ice", 44.60, 21.00, ""))
    }
}
