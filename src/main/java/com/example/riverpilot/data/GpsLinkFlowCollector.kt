/*
 * Emits the GPS link setting for every preferences snapshot, falling back to "LOCAL_SSE" when
 * unset, even if only other keys changed.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GpsLinkFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val link = value[repository.GPS_LINK_KEY] ?: "LOCAL_SSE"
    collector.emit(link)
  }
}
