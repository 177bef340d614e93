/*
 * Passes null to setSelectedRiReport only when the read confirm result equals "ok"; any other
 * value, null included, does nothing.
 */
package com.example.riverpilot.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.riverpilot.riverinfo.data.RiReport

/** Clears selectedRiReport when confirmResult == "ok". */
internal fun clearSelectedOnConfirm(confirmResult: State<String?>, selectedRiReport: MutableState<RiReport?>) {
    if (readConfirmResult(confirmResult) == "ok") setSelectedRiReport(selectedRiReport, null)
}
