/*
 * Turns a stream of preference snapshots into a stream of default map zoom levels, converting each
 * snapshot with DefaultMapZoomFlowCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DefaultMapZoomFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository,
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        // Emission is driven entirely by upstream, and nothing reaches the collector until
        // upstream emits.
        upstream.collect(
            DefaultMapZoomFlowCollector(
                downstream = collector,
                repository = repository,
            ),
        )
    }
}
