package com.example.riverpilot.data

/**
 * Strukturierter Payload einer Push-Nachricht.
 */
data class PushPayload(
    val type: PushNotificationType,
    val title: String,
    val body: String,
    val data: Map<String, String> = emptyMap(),
)
