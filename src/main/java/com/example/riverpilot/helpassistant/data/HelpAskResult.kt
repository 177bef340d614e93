/*
 * Outcome of one help request: ok with an answer, or an error text.
 */
package com.example.riverpilot.helpassistant.data

data class HelpAskResult(
    val ok: Boolean,
    val answer: String = "",
    val error: String = "",
)
