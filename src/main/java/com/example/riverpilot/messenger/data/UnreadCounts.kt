package com.example.riverpilot.messenger.data

/** Unread messages per direct chat (other captain's key) and per group id. */
data class UnreadCounts(
    val direct: Map<String, Int> = emptyMap(),
    val groups: Map<String, Int> = emptyMap(),
)
