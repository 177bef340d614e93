package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Same mapping as ActiveMeteoServiceFlow: each Preferences snapshot becomes the active meteo service id.
 */
class ActiveMeteoServiceIdFlow(
  private val upstream: Flow<Preferences>,
  private val repository: AppRepository,
) : Flow<String> {
  /**
   * Same key and same fallback as ActiveMeteoServiceFlow, so on the same upstream both emit equal
   * ids.
   */
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(ActiveMeteoServiceIdFlowCollector(collector, repository))
  }
}
