/*
 * Describes a group and the viewer's role in it, defaulting to invite_only, zero members, role
 * member.
 */
package com.example.riverpilot.messenger.data

data class GroupInfo(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val ownerKey: String = "",
    val ownerName: String = "",
    val joinPolicy: String = "invite_only",
    val memberCount: Int = 0,
    val myRole: String = "member",
)
