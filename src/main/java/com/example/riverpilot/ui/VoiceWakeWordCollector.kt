/*
 * Keeps the wake word in view model state and also pushes it straight to the voice assistant.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

class VoiceWakeWordCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) { viewModel._voiceWakeWord.value = value; viewModel.voiceAssistant.wakeWord = value }
}
