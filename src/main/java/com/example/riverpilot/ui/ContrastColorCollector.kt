/*
 * Converts each emitted name into a ContrastColor and stores it in the UI state; names that match
 * no constant fall back to NEON_GREEN.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.ContrastColor
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ContrastColorCollector(private val vm: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val color = try { ContrastColor.valueOf(value) } catch (_: Exception) { ContrastColor.NEON_GREEN }
        vm._uiState.update { it.copy(contrastColor = color) }
    }
}
