/*
 * Pulls the meteo services JSON string out of each Preferences snapshot and emits it downstream.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MeteoServicesJsonFlowCollector(
  private val downstream: FlowCollector<String>,
  private val repository: AppRepository,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
      // An unset key emits "[]", an empty JSON array, and the string is not parsed here.
      downstream.emit(value[repository.METEO_SERVICES_JSON_KEY] ?: "[]")
    }
}
