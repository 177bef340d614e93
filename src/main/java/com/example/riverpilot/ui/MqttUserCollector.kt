/*
 * Stores the new MQTT user name and resends the full broker configuration to telemetry, using the
 * current host, password and topics.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.EndpointConfig
import kotlinx.coroutines.flow.FlowCollector

class MqttUserCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    /**
     * A blank or non-numeric port string is replaced by MQTT_DEFAULT_PORT.
     */
    override suspend fun emit(value: String) { viewModel._mqttUser.value = value; viewModel.telemetryVM.updateMqttConfig(viewModel._mqttHost.value, viewModel._mqttPort.value.toIntOrNull() ?: EndpointConfig.MQTT_DEFAULT_PORT, value, viewModel._mqttPass.value, viewModel._mqttTopic.value, viewModel._mqttSonarTopic.value) }
}
