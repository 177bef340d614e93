/*
 * A named latitude/longitude point whose default id is its creation time in milliseconds.
 */
package com.example.riverpilot.navigation.data

data class NamedWaypoint(
    val id: Long = System.currentTimeMillis(),
    val name: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)
