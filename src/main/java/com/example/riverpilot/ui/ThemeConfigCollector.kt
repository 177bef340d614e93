/*
 * Parses a non-blank emitted string with parseThemeConfig; a blank or whitespace-only string
 * resets _themeConfig to null.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ThemeConfigCollector(private val vm: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        vm._themeConfig.value = if (value.isNotBlank()) vm.parseThemeConfig(value) else null
    }
}
