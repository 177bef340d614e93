/*
 * Pairs a success flag with a message text.
 */
package com.example.riverpilot.data

data class LicenseResult(
    val success: Boolean,
    val message: String
)
