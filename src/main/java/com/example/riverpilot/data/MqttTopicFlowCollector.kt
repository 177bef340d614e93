/*
 * Maps each preferences snapshot to one MQTT topic, using a fixed default when the key is unset.
 */
package com.example.riverpilot.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

    class MqttTopicFlowCollector(
        private val collector: FlowCollector<String>,
        private val repository: AppRepository
    ) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // Values are not deduplicated, so a change to any other preference emits the same
            // topic again.
            collector.emit(value[repository.MQTT_TOPIC_KEY] ?: "zorya-core/#")
        }
    }
