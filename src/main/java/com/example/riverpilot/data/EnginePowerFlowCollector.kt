/*
 * Turns each Preferences snapshot into an Int engine power and passes it to the downstream
 * collector, one emission per snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class EnginePowerFlowCollector(
    private val downstream: FlowCollector<Int>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[repository.ENGINE_POWER_KEY]
        // Missing or non-integer text such as "75.5" yields 0, so the flow keeps emitting instead
        // of throwing.
        val power = s?.toIntOrNull() ?: 0
        downstream.emit(power)
    }
}
