/*
 * Emits the stored API key for every preferences snapshot, falling back to an empty string when
 * unset, even if only other keys changed.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OwmApiKeyFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val apiKey = value[repository.OWM_API_KEY_KEY] ?: ""
    collector.emit(apiKey)
  }
}
