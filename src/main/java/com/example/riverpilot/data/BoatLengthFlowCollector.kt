/*
 * Turns each Preferences snapshot into a Double boat length and passes it to the downstream
 * collector, one emission per snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class BoatLengthFlowCollector(
    private val downstream: FlowCollector<Double>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[repository.BOAT_LENGTH_KEY]
        // A missing or unparsable value such as "12,5" becomes 0.0 instead of failing the flow.
        val length = s?.toDoubleOrNull() ?: 0.0
        downstream.emit(length)
    }
}
