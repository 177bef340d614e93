/*
 * Emits the stored system config cached-at value downstream for each Preferences snapshot
 * received.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SystemConfigCachedAtFlowCollector(
  private val downstream: FlowCollector<Long>,
  private val repository: AppRepository,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
      // A missing key emits 0L, so a config that was never cached reads as zero rather than null.
      downstream.emit(value[repository.SYSTEM_CONFIG_CACHED_AT_KEY] ?: 0L)
    }
}
