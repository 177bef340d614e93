/*
 * Turns a stream of preference snapshots into a stream of country codes, mapping each snapshot as
 * it arrives.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CountryCodeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call subscribes to upstream anew with its own wrapper around the given
        // collector.
        upstream.collect(
            CountryCodeFlowCollector(
                downstream = collector,
                repository = repository,
            ),
        )
    }
}
