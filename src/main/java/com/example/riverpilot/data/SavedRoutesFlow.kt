/*
 * Adapts a Preferences flow into a flow of saved route lists. Each collect subscribes upstream
 * through a new SavedRoutesFlowCollector, which decodes every snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import com.example.riverpilot.navigation.data.SavedRoute
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST")
class SavedRoutesFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<List<SavedRoute>> {
    override suspend fun collect(collector: FlowCollector<List<SavedRoute>>) {
        // No caching or dedup is done here, so every snapshot reaches the collector.
        upstream.collect(com.example.riverpilot.data.SavedRoutesFlowCollector(collector, repository))
    }
}
