/*
 * Reads the intro-seen flag from each Preferences snapshot and emits it downstream, one value per
 * snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class IntroSeenFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Before the flag is ever written the key is absent, so the intro reads as not seen.
        val seen = value[repository.INTRO_SEEN_KEY] ?: false
        downstream.emit(seen)
    }
}
