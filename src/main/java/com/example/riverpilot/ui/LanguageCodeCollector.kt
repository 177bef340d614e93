/*
 * Stores each emitted language code in the view model's state as-is, with no validation or
 * fallback.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

class LanguageCodeCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) { viewModel._languageCode.value = value }
}
