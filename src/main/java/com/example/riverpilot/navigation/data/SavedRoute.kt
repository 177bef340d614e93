/*
 * A named, ordered waypoint list; id and createdTimestamp both default to current epoch
 * milliseconds.
 */
package com.example.riverpilot.navigation.data

data class SavedRoute(
    val id: Long = System.currentTimeMillis(),
    val uuid: String? = null,
    val name: String = "",
    val waypoints: List<NamedWaypoint> = emptyList(),
    val createdTimestamp: Long = System.currentTimeMillis()
)
