/*
 * Turns a flow of Preferences snapshots into a flow of water session lists, and leaves the
 * decoding of each snapshot to AllSessionsFlowCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST")
class AllSessionsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<List<WaterSession>> {
    override suspend fun collect(collector: FlowCollector<List<WaterSession>>) {
        // Each collect call wraps the downstream collector anew, so every collector runs its own
        // upstream collection.
        upstream.collect(com.example.riverpilot.data.AllSessionsFlowCollector(collector, repository))
    }
}
