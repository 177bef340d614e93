/*
 * Names the two telemetry sources, each with a display label.
 */
package com.example.riverpilot.telemetry.data

enum class TelemetrySource(val label: String) {
    LOCAL_SSE("On Boat (ESP32)"),
    MQTT_BROKER("Off Boat (MQTT)")
}
