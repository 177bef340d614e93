/*
 * Keeps the greeting in view model state and also pushes it straight to the voice assistant.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

class VoiceGreetingCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) { viewModel._voiceGreeting.value = value; viewModel.voiceAssistant.greeting = value }
}
