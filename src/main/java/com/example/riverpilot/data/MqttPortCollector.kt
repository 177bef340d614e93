/*
 * Maps each Preferences snapshot to the stored MQTT port, kept as text, using "1884" when that key
 * is absent.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MqttPortCollector(
    private val downstream: FlowCollector<String>,
    private val repository: AppRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The port stays a String here, so callers must parse it and handle non-numeric stored
        // values.
        downstream.emit(value[repository.MQTT_PORT_KEY] ?: "1884")
    }
}
