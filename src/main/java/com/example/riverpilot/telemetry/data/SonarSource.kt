/*
 * Names the two sonar depth sources, each with a display label.
 */
package com.example.riverpilot.telemetry.data

enum class SonarSource(val label: String) {
    LOCAL_ESP("On Boat (REST)"),
    MQTT_BROKER("Off Boat (MQTT)")
}
