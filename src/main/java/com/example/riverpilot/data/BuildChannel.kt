package com.example.riverpilot.data

/**
 * One build channel offered for updates, as /api/build-channels lists it: [name] is the channel
 * that checkForUpdate takes, [label] what the settings show, [build] its newest build number.
 */
data class BuildChannel(
    val name: String = "",
    val label: String = "",
    val build: Int = 0
)
