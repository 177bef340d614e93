/*
 * Mirrors the voice-enabled flag into the view model and the voice assistant, then starts or stops
 * the assistant to match.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

class VoiceEnabledCollector(private val viewModel: AppViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._voiceEnabled.value = value
        // The assistant's enabled flag is set before start or stop is called.
        viewModel.voiceAssistant.enabled = value
        if (value) {
            viewModel.voiceAssistant.start()
        } else {
            viewModel.voiceAssistant.stop()
        }
    }
}
