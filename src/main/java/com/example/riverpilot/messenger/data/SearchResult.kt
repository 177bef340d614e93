/*
 * Holds a search outcome, with every field false or empty by default.
 */
package com.example.riverpilot.messenger.data

data class SearchResult(
    val found: Boolean = false,
    val message: String = "",
    val captain: String = "",
    val vessel: String = "",
    val key: String = "",
)
