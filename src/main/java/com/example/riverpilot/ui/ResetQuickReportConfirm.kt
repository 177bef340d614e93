/*
 * Waits two seconds and then passes null to setQuickReportConfirm, skipping both steps when the
 * read value is already null.
 */
package com.example.riverpilot.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears quickReportConfirm after 2s. */
internal suspend fun resetQuickReportConfirm(quickReportConfirm: MutableState<String?>) {
    if (readQuickReportConfirm(quickReportConfirm) == null) return
    delay(2000)
    setQuickReportConfirm(quickReportConfirm, null)
}
