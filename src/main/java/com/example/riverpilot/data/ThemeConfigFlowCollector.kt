/*
 * Maps each preference snapshot to its stored theme config, emitting an empty string whenever
 * THEME_CONFIG_KEY holds nothing.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeConfigFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The cast holds because ThemeConfigFlow feeds only Preferences here.
        val prefs = value as Preferences
        val stored = prefs.get(repository.THEME_CONFIG_KEY)
        val themeConfig = stored ?: ""
        collector.emit(themeConfig)
    }
}
