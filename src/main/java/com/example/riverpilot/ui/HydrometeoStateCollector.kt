/*
 * Replaces the hydrometeo state inside the UI state with each emitted value; copy leaves every
 * other dashboard field as it was.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.hydrometeo.data.HydrometeoState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class HydrometeoStateCollector(private val vm: AppViewModel) : FlowCollector<HydrometeoState> {
    override suspend fun emit(value: HydrometeoState) {
        vm._uiState.update { it.copy(hydrometeoState = value) }
    }
}
