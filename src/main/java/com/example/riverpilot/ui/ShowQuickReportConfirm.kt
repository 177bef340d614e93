/*
 * Maps the report-submission state to a confirmation message for setQuickReportConfirm, putting
 * the pending report label into the ok, new and offline messages.
 */
package com.example.riverpilot.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Sets quickReportConfirm based on riSubmitState. */
internal fun showQuickReportConfirm(
    riSubmitState: State<String?>,
    pendingReportLabel: MutableState<String?>,
    quickReportConfirm: MutableState<String?>
) {
    // States other than the listed ones, null included, match no branch and leave
    // quickReportConfirm untouched; "ok" and "new" share one message.
    when (readRiSubmitState(riSubmitState)) {
        "ok", "new" -> setQuickReportConfirm(quickReportConfirm, "✅ ${readPendingReportLabel(pendingReportLabel)} — prijavljeno")
        "merged" -> setQuickReportConfirm(quickReportConfirm, "👍 Ista prepreka je već prijavljena — dodali smo vašu potvrdu!")
        "offline" -> setQuickReportConfirm(quickReportConfirm, "📵 ${readPendingReportLabel(pendingReportLabel)} — sačuvano (offline)")
        "already_confirmed" -> setQuickReportConfirm(quickReportConfirm, "ℹ️ Već ste potvrdili ovu prepreku")
    }
}
