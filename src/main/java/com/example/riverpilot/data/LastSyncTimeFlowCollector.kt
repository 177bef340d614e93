/*
 * Reads the last sync time, which is stored as a string, and parses it into a Long for the
 * downstream collector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LastSyncTimeFlowCollector(
    private val collector: FlowCollector<Long>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent or non-numeric value such as "abc" yields 0L, so collectors always receive a
        // number.
        collector.emit(value[repository.LAST_SYNC_TIME_KEY]?.toLongOrNull() ?: 0L)
    }
}
