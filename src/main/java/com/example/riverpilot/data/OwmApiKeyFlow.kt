/*
 * Each collect subscribes to the preferences flow and routes every snapshot through
 * OwmApiKeyFlowCollector, which turns it into an API key string.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OwmApiKeyFlow(private val flow: Flow<Preferences>, private val repository: AppRepository) :
    Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    flow.collect(OwmApiKeyFlowCollector(collector, repository))
  }
}
