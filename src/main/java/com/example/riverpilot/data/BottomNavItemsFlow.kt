/*
 * Exposes the stored bottom navigation item set as a flow, one emission per upstream Preferences
 * snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BottomNavItemsFlow(
  private val upstream: Flow<Preferences>,
  private val repository: AppRepository,
) : Flow<Set<String>> {
  override suspend fun collect(collector: FlowCollector<Set<String>>) {
    // Each collect subscribes upstream anew, with BottomNavItemsFlowCollector doing the key
    // lookup.
    upstream.collect(BottomNavItemsFlowCollector(collector, repository))
  }
}
