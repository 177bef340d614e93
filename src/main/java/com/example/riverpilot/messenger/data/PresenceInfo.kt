package com.example.riverpilot.messenger.data

// Онлайн-статус контакта.
data class PresenceInfo(
    val online: Boolean = false,
    val lastSeenAt: String = "",
)
