/*
 * A cold Flow of the last sync time. Each collect subscribes anew to the wrapped Preferences flow
 * through LastSyncTimeFlowCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastSyncTimeFlow(
    private val flow: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(LastSyncTimeFlowCollector(collector, repository))
    }
}
