/*
 * Turns a stream of preference snapshots into maps from upper-cased country codes to enabled layer
 * names, parsed by LayersByCountryFlowCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LayersByCountryFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository,
) : Flow<Map<String, Set<String>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Set<String>>>) {
        // Upstream snapshots map one to one, so each snapshot yields exactly one emitted map.
        upstream.collect(
            LayersByCountryFlowCollector(
                downstream = collector,
                repository = repository,
            ),
        )
    }
}
