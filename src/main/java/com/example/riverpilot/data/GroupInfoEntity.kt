/*
 * Defines the Room table row for a group; id alone is the primary key, so one id can belong to
 * only one myKey and mode.
 */
package com.example.riverpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "kanal77_infos")
data class GroupInfoEntity(
    @PrimaryKey val id: String,
    val myKey: String,
    val mode: String,
    val name: String,
    val description: String,
    val ownerKey: String,
    val ownerName: String,
    val joinPolicy: String,
    val memberCount: Int,
    val myRole: String,
)
