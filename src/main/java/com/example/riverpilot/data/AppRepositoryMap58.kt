package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Same mapping as the Map57 flow: each Preferences snapshot becomes the active meteo service id.
 */
class AppRepositoryMap58(
  private val upstream: Flow<Preferences>,
  private val repository: AppRepository,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(AppRepositoryMap58Collector(collector, repository))
  }
}
