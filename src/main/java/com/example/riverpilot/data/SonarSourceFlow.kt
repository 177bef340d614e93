/*
 * Presents a Preferences flow as a String flow of sonar source values; every collect call collects
 * source again through a new SonarSourceCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SonarSourceFlow(
    private val source: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(SonarSourceCollector(collector, repository))
    }
}
