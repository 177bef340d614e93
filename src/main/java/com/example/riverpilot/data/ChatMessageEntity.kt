/*
 * Describes one chat message stored as a Room row, one column per property.
 */
package com.example.riverpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Upserts replace any row with an equal id, and queries sort createdAt as text.
 */
@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey val id: String,
    val chatKey: String,
    val fromKey: String,
    val toKey: String,
    val groupId: String,
    val senderName: String,
    val text: String,
    val category: String,
    val senderLat: Double,
    val senderLon: Double,
    val createdAt: String,
    val readByMe: Boolean,
    val readByOther: Boolean,
    val readByRecipient: Boolean,
    val reactionsJson: String,
)
