/*
 * Lists the optional navigation entries, each with an id, two display labels and an emoji icon.
 */
package com.example.riverpilot.data

val ALL_OPTIONAL_NAV_ITEMS = listOf(
    NavOption("battery", "Baterija", "Battery", "🔋"),
    NavOption("route-planner", "Planiranje rute", "Route Planning", "🗺️"),
    NavOption("kanal77", "Kanal 77", "Channel 77", "📻"),
)
