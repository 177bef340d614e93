/*
 * Each collect subscribes to the preferences flow and routes every snapshot through
 * WeatherSourceFlowCollector, which turns it into a weather-source string for downstream
 * collectors.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WeatherSourceFlow(private val flow: Flow<Preferences>, private val repository: AppRepository) :
    Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    flow.collect(WeatherSourceFlowCollector(collector, repository))
  }
}
