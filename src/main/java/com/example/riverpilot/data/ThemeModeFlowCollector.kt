/*
 * Maps each preference snapshot to its stored theme mode, emitting "AUTO" whenever nothing is
 * stored under the repository's THEME_MODE_KEY.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The cast holds because ThemeModeFlow feeds only Preferences here.
        val prefs = value as Preferences
        val stored = prefs.get(repository.THEME_MODE_KEY)
        val themeMode = stored ?: "AUTO"
        collector.emit(themeMode)
    }
}
