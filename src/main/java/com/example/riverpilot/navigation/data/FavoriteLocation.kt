/*
 * A named saved coordinate whose default id is its construction time in milliseconds.
 */
package com.example.riverpilot.navigation.data

data class FavoriteLocation(
    val id: Long = System.currentTimeMillis(),
    val name: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)
