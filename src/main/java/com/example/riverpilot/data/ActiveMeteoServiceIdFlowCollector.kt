/*
 * Forwards the active meteo service id from each Preferences snapshot to the downstream collector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActiveMeteoServiceIdFlowCollector(
  private val downstream: FlowCollector<String>,
  private val repository: AppRepository,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
      // Falls back to "open-meteo" when the key is absent, keeping every emission non-null.
      downstream.emit(value[repository.ACTIVE_METEO_SERVICE_KEY] ?: "open-meteo")
    }
}
