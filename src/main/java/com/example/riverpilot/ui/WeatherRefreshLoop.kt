/*
 * Asks for weather for the current UI-state position every ten minutes and skips zero latitude,
 * looping until its coroutine is cancelled.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.delay

// Periodic weather fetch loop
suspend fun AppViewModel.refreshWeatherPeriodically() {
    // The first check runs only after ten minutes, not at start.
    delay(600_000L)
    while (true) {
        with(_uiState.value) {
            if (latitude != 0.0)
                hydrometeoVM.checkAndFetchWeather(latitude, longitude)
        }

        delay(600_000L)
    }
}
