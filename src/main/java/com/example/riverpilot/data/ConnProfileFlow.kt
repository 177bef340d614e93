/*
 * Each collect subscribes to the preferences flow and routes every snapshot through
 * ConnProfileFlowCollector, which turns it into a connection-profile string.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnProfileFlow(private val flow: Flow<Preferences>, private val repository: AppRepository) :
    Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    flow.collect(ConnProfileFlowCollector(collector, repository))
  }
}
