/*
 * Exposes an upstream Preferences flow as a Flow<Int>, so each collect subscribes upstream once
 * and a LastKnownVersionCollector converts every snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastKnownVersionFlow(private val upstream: Flow<Preferences>, private val repository: AppRepository) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(LastKnownVersionCollector(collector, repository))
    }
}
