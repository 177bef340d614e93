/*
 * Stores the new sonar topic, sends the full broker configuration to telemetry, and reconnects
 * MQTT when sonar data comes from the broker.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.EndpointConfig
import com.example.riverpilot.telemetry.data.SonarSource
import kotlinx.coroutines.flow.FlowCollector

class MqttSonarTopicCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._mqttSonarTopic.value = value
        // The config is pushed before the reconnect so that connectMqtt can pick up the new topic;
        // a non-numeric port becomes MQTT_DEFAULT_PORT.
        viewModel.telemetryVM.updateMqttConfig(viewModel._mqttHost.value, viewModel._mqttPort.value.toIntOrNull() ?: EndpointConfig.MQTT_DEFAULT_PORT, viewModel._mqttUser.value, viewModel._mqttPass.value, viewModel._mqttTopic.value, value)
        // With any other sonar source the config is updated without reconnecting.
        if (viewModel._sonarSource.value == SonarSource.MQTT_BROKER) viewModel.connectMqtt()
    }
}
