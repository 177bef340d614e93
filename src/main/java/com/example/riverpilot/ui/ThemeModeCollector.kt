/*
 * Turns the stored theme name into an RpThemeMode and publishes it through the view model's theme
 * state.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.designsystem.RpThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector(private val viewModel: AppViewModel, private val scope: CoroutineScope) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // runCatching absorbs the exception that valueOf throws on an unknown name, so such values
        // become AUTO.
        viewModel._themeMode.value = runCatching { RpThemeMode.valueOf(value) }.getOrDefault(RpThemeMode.AUTO)
    }
}
