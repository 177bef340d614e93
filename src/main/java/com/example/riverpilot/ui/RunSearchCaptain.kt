package com.example.riverpilot.ui

import com.example.riverpilot.messenger.data.SearchResult

// ─────────────────────────────────────────────────────────────────────────────
// POMOĆNE FUNKCIJE — pozivaju coroutine iz metoda koji vrate Unit
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Poziva repository.searchCaptain() i vraća rezultat kroz callback.
 */
internal suspend fun AppViewModel.runSearchCaptain(
    name: String, vessel: String, reg: String,
    key: String,
    onResult: (SearchResult) -> Unit
) {
    // The search result goes to the callback unchanged; any handling of an empty result is left to
    // the caller.
    onResult(repository.searchCaptain(name, vessel, reg, key))
}
