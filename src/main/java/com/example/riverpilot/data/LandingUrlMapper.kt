/*
 * Turns each Preferences value into a landing URL: the stored entry is trimmed, and a missing,
 * empty or whitespace-only entry falls back to a fixed default URL.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LandingUrlMapper<T>(private val downstream: FlowCollector<String>, private val repository: AppRepository) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        val url = prefs.get(repository.LANDING_URL_KEY)?.trim()?.takeIf { it.isNotBlank() }
            ?: "https://www.landing-page.example/"
        downstream.emit(url)
    }
}
