package com.example.riverpilot.ui

import com.example.riverpilot.data.uploadDeviceLogs

/**
 * Salje device logove na server ako kljuc nije prazan.
 */
internal suspend fun AppViewModel.uploadLogsIfKeyPresent(
    key: String,
    deviceId: String
) {
    // A blank key (empty or whitespace) skips the upload entirely and no error is raised.
    if (key.isNotBlank()) {
        repository.uploadDeviceLogs(key, deviceId)
    }
}
