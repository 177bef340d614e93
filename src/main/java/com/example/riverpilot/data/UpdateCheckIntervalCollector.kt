/*
 * Reads repository.UPDATE_CHECK_INTERVAL_KEY from each Preferences snapshot and emits that string
 * downstream, or "daily" when the key has no stored value.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UpdateCheckIntervalCollector(private val collector: FlowCollector<String>, private val repository: AppRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.UPDATE_CHECK_INTERVAL_KEY] ?: "daily")
    }
}
