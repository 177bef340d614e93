package com.example.riverpilot.data

// ── Pending poruke (offline queue) ────────────────────────────────────────────

@androidx.room.Entity(tableName = "pending_messages")
data class PendingMessage(
    @androidx.room.PrimaryKey val localId: String,  // UUID generisan lokalno
    val chatType:   String,   // "group" | "dm" | "community"
    val targetId:   String,   // groupId ili recipientKey (za "dm")
    val text:       String,
    val category:   String,
    val lat:        Double,
    val lon:        Double,
    val myKey:      String,
    val createdAt:  Long   = System.currentTimeMillis(),
    val synced:     Boolean = false
)
