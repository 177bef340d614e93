/*
 * Stores the new MQTT port text, then sends the whole broker configuration to telemetry with the
 * port converted to a number.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.EndpointConfig
import kotlinx.coroutines.flow.FlowCollector

class MqttPortCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._mqttPort.value = value
        // toIntOrNull gives null for text like "18a3" or a blank field, so MQTT_DEFAULT_PORT is
        // used, while "1883" goes through as 1883.
        viewModel.telemetryVM.updateMqttConfig(viewModel._mqttHost.value, value.toIntOrNull() ?: EndpointConfig.MQTT_DEFAULT_PORT, viewModel._mqttUser.value, viewModel._mqttPass.value, viewModel._mqttTopic.value, viewModel._mqttSonarTopic.value)
    }
}
