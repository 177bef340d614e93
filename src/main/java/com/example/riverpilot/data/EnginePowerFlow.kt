/*
 * Exposes a Preferences flow as a flow of engine power values: collecting it collects the upstream
 * flow through EnginePowerFlowCollector, which converts each snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EnginePowerFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(EnginePowerFlowCollector(collector, repository))
    }
}
