/*
 * Adapts each DataStore Preferences snapshot into one String emission by reading
 * repository.FIRST_MATE_INTRO_KEY, forwarding an empty string when the key is absent.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FirstMateIntroCollector(private val collector: FlowCollector<String>, private val repository: AppRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.FIRST_MATE_INTRO_KEY] ?: "")
    }
}
