package com.example.riverpilot.ui

/**
 * Poziva repository.sendContactRequest() i vraca rezultat kroz callback.
 */
internal suspend fun AppViewModel.runSendContactRequest(
    key: String,
    recipientKey: String,
    onResult: (Boolean) -> Unit
) {
    // The callback receives whatever boolean the repository call returns.
    onResult(repository.sendContactRequest(key, recipientKey))
}
