/*
 * Produces a flow of the system config cached-at value, read from each upstream Preferences
 * snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SystemConfigCachedAtFlow(
  private val upstream: Flow<Preferences>,
  private val repository: AppRepository,
) : Flow<Long> {
  override suspend fun collect(collector: FlowCollector<Long>) {
    // Collection is delegated on each call, and SystemConfigCachedAtFlowCollector performs the key
    // lookup and default.
    upstream.collect(SystemConfigCachedAtFlowCollector(collector, repository))
  }
}
