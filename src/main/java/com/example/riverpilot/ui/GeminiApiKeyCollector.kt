package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

// ==========================================
// تزریق زنده و مستقیم تنظیمات هوش مصنوعی و مشخصات به دستیار صوتی
// ==========================================
class GeminiApiKeyCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    /**
     * Keeps the API key in state and hands it straight to the voice assistant.
     */
    override suspend fun emit(value: String) { viewModel._geminiApiKey.value = value; viewModel.voiceAssistant.apiKey = value }
}
