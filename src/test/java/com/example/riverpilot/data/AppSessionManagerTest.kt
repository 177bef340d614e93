/*
 * Drives AppSessionManager against Backend and checks the record it writes into the app_sessions
 * collection. The manager sends its requests in the background, so each test polls with waitFor
 * until the expected change shows and fails after 20 seconds. Records are found by license key, so
 * each test uses its own key.
 */
package com.example.riverpilot.data

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class AppSessionManagerTest {
    @Before
    fun startBackend() = Backend.start()

    /**
     * Returns the first app_sessions record whose license_key matches, or null while none has been
     * written yet.
     */
    private fun session(key: String) = Backend.collections["app_sessions"]?.find { it["license_key"].asString == key }

    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        // Polls every 50 ms; check throws IllegalStateException with "timed out" once the
        // 20-second deadline has passed.
        while (!done()) { check(System.currentTimeMillis() < until) { "timed out" }; Thread.sleep(50) }
    }

    @Test
    fun aSessionStartsTracksScreensAndEndsWithItsDuration() {
        val manager = AppSessionManager(ApplicationProvider.getApplicationContext())
        manager.startSession("K-session", "2.0.0", 363, "sr", "KMH", "OSM_OPENSEAMAP", "LOCAL_SSE")
        // The manager keeps the record's id once it has read the answer.
        val recordId = AppSessionManager::class.java.getDeclaredField("pbRecordId").apply { isAccessible = true }
        waitFor { recordId.get(manager) != "" }
        assertTrue(manager.isSessionActive)
        manager.trackScreen("dashboard")
        manager.trackScreen("settings")
        // Screens are compared as a set below, so this repeated visit is not checked for being
        // stored once or twice.
        manager.trackScreen("dashboard")
        manager.markSonarUsed()
        manager.endSession()

        waitFor { session("K-session")?.has("ended_at") == true }
        val record = session("K-session")!!
        assertEquals(363, record["build_number"].asInt)
        assertTrue(record["sonar_used"].asBoolean)
        assertEquals(setOf("dashboard", "settings"), JsonParser.parseString(record["screens_visited"].asString).asJsonArray.map { it.asString }.toSet())
        // The duration is taken a moment before the end time is read: a second boundary may fall between.
        assertEquals((record["ended_at"].asLong - record["started_at"].asLong) / 1000.0, record["duration_seconds"].asDouble, 1.0)
        assertTrue(!manager.isSessionActive)
    }

    @Test
    fun aSessionEndedBeforeItsStartIsAnsweredStillGetsItsEnd() {
        val manager = AppSessionManager(ApplicationProvider.getApplicationContext())
        // endSession follows startSession at once, before the record id can have come back; the
        // end time must still reach the record for the wait below to finish.
        manager.startSession("K-short", "2.0.0", 363, "sr", "KMH", "OSM_OPENSEAMAP", "LOCAL_SSE")
        manager.endSession()
        waitFor { session("K-short")?.has("ended_at") == true }
    }
}
