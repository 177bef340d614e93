package com.example.riverpilot.hydrometeo.ui

/**
 * 600_000 ms is ten minutes; 35_000 ms below is 35 seconds.
 */
private const val WEATHER_COOLDOWN_MS     = 600_000L
private const val WEATHER_DIST_THRESH_M   = 500.0
private const val INFRA_RETRY_DELAY_MS = 35_000L
/** Maksimalan broj ponovnih pokušaja. */
private const val INFRA_RETRY_MAX = 3
