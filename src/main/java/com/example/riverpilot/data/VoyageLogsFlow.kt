/*
 * Wraps a Preferences flow so that collectors receive voyage log lists. VoyageLogsFlowCollector
 * performs the per-snapshot decoding for each collection.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import com.example.riverpilot.navigation.data.VoyageLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST")
class VoyageLogsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<List<VoyageLog>> {
    override suspend fun collect(collector: FlowCollector<List<VoyageLog>>) {
        // A fresh collector wrapper is built for every collect, so concurrent collectors share no
        // state here.
        upstream.collect(com.example.riverpilot.data.VoyageLogsFlowCollector(collector, repository))
    }
}
