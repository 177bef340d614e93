/*
 * Stores the new telemetry topic, sends the full broker configuration to telemetry, and reconnects
 * MQTT when battery data comes from the broker.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.EndpointConfig
import com.example.riverpilot.telemetry.data.TelemetrySource
import kotlinx.coroutines.flow.FlowCollector

class MqttTopicCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._mqttTopic.value = value
        // The config is updated before connectMqtt runs so that the reconnect can use the new
        // topic; an unparsable port is sent as MQTT_DEFAULT_PORT.
        viewModel.telemetryVM.updateMqttConfig(viewModel._mqttHost.value, viewModel._mqttPort.value.toIntOrNull() ?: EndpointConfig.MQTT_DEFAULT_PORT, viewModel._mqttUser.value, viewModel._mqttPass.value, value, viewModel._mqttSonarTopic.value)
        // Only the battery source is checked here; the sonar source does not trigger this
        // reconnect.
        if (viewModel._batterySource.value == TelemetrySource.MQTT_BROKER) viewModel.connectMqtt()
    }
}
