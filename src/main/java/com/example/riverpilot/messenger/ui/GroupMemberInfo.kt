package com.example.riverpilot.messenger.ui

/** One member of a Kanal 77 group, as the group's detail lists it. */
data class GroupMemberInfo(
    val key: String = "",
    val captain: String = "",
    val vessel: String = "",
    val role: String = "member",
)
