/*
 * Maps each Preferences snapshot to the stored MQTT user name, using a fixed name when that key is
 * absent.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MqttUserCollector(
    private val downstream: FlowCollector<String>,
    private val repository: AppRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The fallback applies only when the key is missing; a stored empty string is emitted as
        // is.
        downstream.emit(value[repository.MQTT_USER_KEY] ?: "mqtt-user")
    }
}
