package com.example.riverpilot.ui

/** Where the position comes from: the phone's own location, or the GPS of the boat's ESP32. */
enum class LocationSource { PHONE_INTERNAL, ESP_GPS }
