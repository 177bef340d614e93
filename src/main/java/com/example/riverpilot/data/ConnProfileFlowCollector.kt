/*
 * Emits the connection profile for every preferences snapshot, falling back to "NO_ESP" when
 * unset, even if only other keys changed.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ConnProfileFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val profile = value[repository.CONN_PROFILE_KEY] ?: "NO_ESP"
    collector.emit(profile)
  }
}
