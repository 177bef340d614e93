/*
 * Maps each emitted name to a VesselSize and writes it to the UI state; valueOf is case-sensitive,
 * so any unmatched name becomes MEDIUM.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.VesselSize
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class VesselSizeCollector(private val vm: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val size = try { VesselSize.valueOf(value) } catch (_: Exception) { VesselSize.MEDIUM }
        vm._uiState.update { it.copy(vesselSize = size) }
    }
}
