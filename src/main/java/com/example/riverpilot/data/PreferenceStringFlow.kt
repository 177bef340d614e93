/*
 * Wraps a Preferences flow so collectors receive strings; collect runs each snapshot through a new
 * PreferenceStringCollector and returns what source.collect returns.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferenceStringFlow(
    private val source: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect(PreferenceStringCollector(collector, repository))

}
