/*
 * Extracts the bottom navigation item set from each Preferences snapshot and passes it downstream.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BottomNavItemsFlowCollector(
  private val downstream: FlowCollector<Set<String>>,
  private val repository: AppRepository,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
      // An absent key emits the two-item default {"battery", "route-planner"}, while a stored
      // empty set passes through unchanged.
      downstream.emit(value[repository.BOTTOM_NAV_KEY] ?: setOf("battery", "route-planner"))
    }
}
