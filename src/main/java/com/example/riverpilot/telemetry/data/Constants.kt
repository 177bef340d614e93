package com.example.riverpilot.telemetry.data

/**
 * Relay commands log under the "Battery" tag, not a tag of their own.
 */
object Constants {
    /** DeviceLogger tag of the BMS relay (switch) commands; one of its known tags. */
    const val LOG_TAG_RELAY = "Battery"
}
