/*
 * Pending contact-request count and group invites, zero and empty by default.
 */
package com.example.riverpilot.messenger.data

data class MessengerPending(
    val pendingContactRequests: Int = 0,
    val pendingGroupInvites: List<GroupInfo> = emptyList(),
)
