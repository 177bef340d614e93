/*
 * Holds one contact's identity and vessel details as strings, each defaulting to empty.
 */
package com.example.riverpilot.messenger.data

data class ContactInfo(
    val contactId: String = "",
    val key: String = "",
    val captain: String = "",
    val vessel: String = "",
    val registration: String = "",
    val status: String = "",
    val direction: String = "",
)
