/*
 * Emits the stored access-point SSID for every preferences snapshot, falling back to
 * "Zorya-ESP-AP" when unset, even if only other keys changed.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EspApSsidFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val ssid = value[repository.ESP_AP_SSID_KEY] ?: "Zorya-ESP-AP"
    collector.emit(ssid)
  }
}
