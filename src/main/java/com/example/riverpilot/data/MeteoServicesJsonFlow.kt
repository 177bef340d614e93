/*
 * Turns upstream Preferences snapshots into a flow of the stored meteo services JSON text.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MeteoServicesJsonFlow(
  private val upstream: Flow<Preferences>,
  private val repository: AppRepository,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Subscription happens on each collect call, and MeteoServicesJsonFlowCollector maps every
    // snapshot.
    upstream.collect(MeteoServicesJsonFlowCollector(collector, repository))
  }
}
