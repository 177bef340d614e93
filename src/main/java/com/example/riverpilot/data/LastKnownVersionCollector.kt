/*
 * Turns each Preferences snapshot into an Int for the downstream collector by parsing the string
 * stored under repository.LAST_KNOWN_VERSION_KEY.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastKnownVersionCollector(private val collector: FlowCollector<Int>, private val repository: AppRepository) : FlowCollector<Preferences> {
    /**
     * For example, a stored "42" emits 42, while "4.2" emits 0.
     */
    override suspend fun emit(value: Preferences) {
        // Missing or non-numeric stored versions count as 0
        collector.emit(value[repository.LAST_KNOWN_VERSION_KEY]?.toIntOrNull() ?: 0)
    }
}
