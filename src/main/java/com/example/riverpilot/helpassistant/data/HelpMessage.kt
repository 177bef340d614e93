/*
 * One help chat entry, with role, text, voice flag and timestamp as strings.
 */
package com.example.riverpilot.helpassistant.data

data class HelpMessage(
    val id: String = "",
    val role: String = "user",
    val text: String = "",
    val isVoice: Boolean = false,
    val timestamp: String = "",
)
