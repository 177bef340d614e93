/*
 * Feeds UI-state positions into weather fetching, skipping consecutive repeated pairs and
 * zero-latitude pairs, and suspends for as long as collection runs.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun AppViewModel.collectWeatherPositions() {
    CoordinatesFlow(_uiState)
        .distinctUntilChanged()
        .let(::NonZeroCoordinatesFlow)
        .collect(WeatherPositionCollector(this))
}
