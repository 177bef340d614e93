/*
 * Turns a stream of preference snapshots into strings by wrapping each downstream collector in a
 * SonarIpCollector that gets the repository.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SonarIpFlow(
    private val flow: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call builds its own SonarIpCollector, so separate collectors share no
        // per-collection state here.
        flow.collect(SonarIpCollector(collector, repository))
    }
}
