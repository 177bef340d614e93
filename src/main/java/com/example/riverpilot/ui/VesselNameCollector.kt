/*
 * Copies each emitted vessel name directly onto the voice assistant, keeping no state of its own.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

class VesselNameCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) { viewModel.voiceAssistant.vesselName = value }
}
