/*
 * Keeps the officer name in view model state and also pushes it straight to the voice assistant.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

class VoiceOfficerNameCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) { viewModel._voiceOfficerName.value = value; viewModel.voiceAssistant.officerName = value }
}
