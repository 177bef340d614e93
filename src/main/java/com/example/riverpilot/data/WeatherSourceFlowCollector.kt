/*
 * Emits the weather source setting for every preferences snapshot, falling back to "OPEN_METEO"
 * when unset, even if only other keys changed.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WeatherSourceFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val source = value[repository.WEATHER_SOURCE_KEY] ?: "OPEN_METEO"
    collector.emit(source)
  }
}
