/*
 * Adapts a preferences flow into a flow of officer names by delegating each snapshot to
 * OfficerNameCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OfficerNameFlow(private val upstream: Flow<Preferences>, private val repository: AppRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // The downstream collector is wrapped anew on every collect call.
        upstream.collect(OfficerNameCollector(collector, repository))
    }
}
