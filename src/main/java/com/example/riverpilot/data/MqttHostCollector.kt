/*
 * Maps each Preferences snapshot to the stored MQTT host string, using a fixed host when that key
 * is absent.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MqttHostCollector(
    private val downstream: FlowCollector<String>,
    private val repository: AppRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The fallback applies only when the key is missing; a stored empty string passes through
        // unchanged.
        downstream.emit(value[repository.MQTT_HOST_KEY] ?: "mqtt.host.example")
    }
}
