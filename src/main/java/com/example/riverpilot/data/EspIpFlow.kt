/*
 * Adapts a Preferences flow into a Flow<String>: each collect wraps the downstream collector in an
 * EspIpFlowCollector with the repository.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EspIpFlow(
    private val flow: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(EspIpFlowCollector(collector, repository))
    }
}
