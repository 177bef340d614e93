/*
 * Lists the two GPS link choices, each with a display label.
 */
package com.example.riverpilot.telemetry.data

enum class GpsLink(val label: String) {
    LOCAL_SSE("On Boat (SSE)"),
    MQTT_BROKER("Off Boat (MQTT)")
}
