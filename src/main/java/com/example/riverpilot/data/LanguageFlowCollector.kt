/*
 * Maps each preference snapshot to its stored language, emitting "sr" whenever no value exists
 * under the repository's LANG_KEY.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LanguageFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The cast holds because LanguageFlow feeds only Preferences here.
        val prefs = value as Preferences
        val stored = prefs.get(repository.LANG_KEY)
        val lang = stored ?: "sr"
        collector.emit(lang)
    }
}
