package com.example.riverpilot.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.riverpilot.data.WaterSession
import com.example.riverpilot.designsystem.RpTheme
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The battery history's day, month and total filters over the sessions the app keeps, on a screen tall enough for all of them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class BatteryHistoryScreenTest : ScreenTest() {

    /**
     * True when any node carries exactly [text]; unlike onNodeWithText, an absent text gives false
     * instead of failing.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun sessionsAreFilteredByDayMonthAndTotal() {
        compose.setContent { RpTheme { BatteryHistoryScreen(vm) {} } }
        compose.waitForIdle()
        // The screen keeps the day it was first shown on: the sessions are placed around noon of that day.
        val (today, thisMonth, lastYear) = noonsAround(Calendar.getInstance())
        runBlocking {
            repo.saveSession(9001, WaterSession(dateTimestamp = today, totalDurationSeconds = 7 * 3600 + 60))
            repo.saveSession(9002, WaterSession(dateTimestamp = thisMonth, totalDurationSeconds = 7 * 3600 + 120))
            repo.saveSession(9003, WaterSession(dateTimestamp = lastYear, totalDurationSeconds = 7 * 3600 + 180))
        }
        // All three sessions must reach the view model before any tab is clicked, or a tab could
        // be checked against a partial list.
        await { vm.allSessions.value.takeIf { s -> s.count { it.sessionId in 9001..9003 } == 3 } }
        // The durations 7h + 60 s, 120 s and 180 s show as "7h 1m", "7h 2m" and "7h 3m"; each list
        // says which of those a tab shows, in that order.
        val expected = mapOf("Total" to listOf(true, true, true), "Month" to listOf(true, true, false), "Today" to listOf(true, false, false))
        expected.forEach { (tab, visible) ->
            compose.onNodeWithText(tab).performClick()
            assertEquals(tab, visible, listOf("7h 1m", "7h 2m", "7h 3m").map(::shown))
        }
    }
}
