/*
 * Each collect subscribes to the preferences flow and routes every snapshot through
 * GpsLinkFlowCollector, which turns it into a GPS link string.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GpsLinkFlow(private val flow: Flow<Preferences>, private val repository: AppRepository) :
    Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    flow.collect(GpsLinkFlowCollector(collector, repository))
  }
}
