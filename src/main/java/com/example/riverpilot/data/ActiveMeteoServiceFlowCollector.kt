/*
 * Reads the active meteo service id from each Preferences snapshot and forwards it downstream.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActiveMeteoServiceFlowCollector(
  private val downstream: FlowCollector<String>,
  private val repository: AppRepository,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
      // An unset key yields "open-meteo", so downstream never receives null.
      downstream.emit(value[repository.ACTIVE_METEO_SERVICE_KEY] ?: "open-meteo")
    }
}
