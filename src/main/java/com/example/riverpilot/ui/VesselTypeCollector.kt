/*
 * Maps each emitted name to a VesselType for the UI state; blank, unknown or differently cased
 * names fall back to SMALL_BOAT.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.VesselType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class VesselTypeCollector(private val vm: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val type = try { VesselType.valueOf(value) } catch (_: Exception) { VesselType.SMALL_BOAT }
        vm._uiState.update { it.copy(vesselType = type) }
    }
}
