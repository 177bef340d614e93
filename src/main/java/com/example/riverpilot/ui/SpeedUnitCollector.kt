/*
 * Parses the stored speed unit name and writes it into the UI state, leaving the other fields
 * unchanged.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.SpeedUnit
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class SpeedUnitCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Any name that is not a SpeedUnit constant, blank included, falls back to KNOTS.
        val unit = try { SpeedUnit.valueOf(value) } catch (e: Exception) { SpeedUnit.KNOTS }
        viewModel._uiState.update { it.copy(speedUnit = unit) }
    }
}
