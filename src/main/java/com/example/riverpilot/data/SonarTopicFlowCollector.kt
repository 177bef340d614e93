/*
 * Maps each preferences snapshot to one sonar topic string, using a fixed default when the key is
 * unset.
 */
package com.example.riverpilot.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

    class SonarTopicFlowCollector(
        private val collector: FlowCollector<String>,
        private val repository: AppRepository
    ) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {

            // Values are not deduplicated, so a change to any other preference emits the same
            // topic again.
            collector.emit(value[repository.MQTT_SONAR_TOPIC_KEY] ?: "zorya-sonar/sensor/dubina_vode/state")
        }
    }
