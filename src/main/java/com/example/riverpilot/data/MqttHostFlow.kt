/*
 * Exposes the MQTT host as a Flow<String> by passing the preferences flow through a
 * MqttHostCollector, so each upstream snapshot yields exactly one host emission.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MqttHostFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository,
) : Flow<String> {
    /**
     * Each call subscribes to upstream anew with a fresh collector, and errors from either side
     * propagate uncaught.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            MqttHostCollector(
                downstream = collector,
                repository = repository,
            ),
        )
    }
}
