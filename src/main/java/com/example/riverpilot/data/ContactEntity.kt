package com.example.riverpilot.data

import androidx.room.Entity

/**
 * The composite key lets one contactId be cached separately for each owner's myKey.
 */
@Entity(
    tableName = "contacts",
    primaryKeys = ["contactId", "myKey"]
)
data class ContactEntity(
    val contactId: String,    // server-side contact ID
    val myKey: String,        // owner's key — scopes the row to this profile
    val key: String,          // contact's key
    val captain: String,
    val vessel: String,
    val registration: String,
    val status: String,
    val direction: String
)
