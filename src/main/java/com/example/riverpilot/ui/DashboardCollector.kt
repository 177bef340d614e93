/*
 * Hands every emitted dashboard state to the voice assistant's updateDashboard, so the assistant
 * is given each new snapshot as it arrives.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.DashboardState
import kotlinx.coroutines.flow.FlowCollector

class DashboardCollector(private val viewModel: AppViewModel) : FlowCollector<DashboardState> {
    override suspend fun emit(value: DashboardState) { viewModel.voiceAssistant.updateDashboard(value) }
}
