/*
 * Replaces the panel configuration inside the UI state with each emitted value, and update applies
 * that copy atomically against other writers.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.PanelConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class PanelConfigCollector(private val viewModel: AppViewModel) : FlowCollector<PanelConfig> {
    override suspend fun emit(value: PanelConfig) {
        viewModel._uiState.update { it.copy(panelConfig = value) }
    }
}
