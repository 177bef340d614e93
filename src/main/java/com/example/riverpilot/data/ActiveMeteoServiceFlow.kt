/*
 * Turns a flow of Preferences snapshots into a flow of the active meteo service id.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveMeteoServiceFlow(
  private val upstream: Flow<Preferences>,
  private val repository: AppRepository,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Each collect subscribes upstream anew, wrapping the caller's collector in
    // ActiveMeteoServiceFlowCollector.
    upstream.collect(ActiveMeteoServiceFlowCollector(collector, repository))
  }
}
