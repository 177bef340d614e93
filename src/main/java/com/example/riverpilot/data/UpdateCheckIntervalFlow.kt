/*
 * Adapts an upstream Preferences flow into a Flow<String> of check intervals, and collect
 * subscribes upstream through a new UpdateCheckIntervalCollector, so completion and exceptions
 * pass straight through.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateCheckIntervalFlow(private val upstream: Flow<Preferences>, private val repository: AppRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(UpdateCheckIntervalCollector(collector, repository))
    }
}
