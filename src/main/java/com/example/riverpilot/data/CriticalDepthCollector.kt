package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CriticalDepthCollector(
    private val collector: FlowCollector<Double>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {

    /**
     * Example: "2,5" becomes 2.5; "0", "-1", "abc" or a missing key all emit 1.0, so downstream
     * never sees zero or negatives.
     */
    override suspend fun emit(value: Preferences) {
        // Accepts a comma as decimal separator; missing, unparsable or non-positive values fall back to 1.0
        collector.emit(
            value[repository.CRITICAL_DEPTH_KEY]
                ?.replace(',','.')
                ?.toDoubleOrNull()
                ?.takeIf { it > 0 }
                ?: 1.0
        )

    }
}
