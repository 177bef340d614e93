/*
 * Exposes a Preferences flow as a flow of boat lengths: collecting it collects the upstream flow
 * through BoatLengthFlowCollector, which converts each snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BoatLengthFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        upstream.collect(BoatLengthFlowCollector(collector, repository))
    }
}
