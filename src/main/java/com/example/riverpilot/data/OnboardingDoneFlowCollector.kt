/*
 * Reads the onboarding-done flag from each Preferences snapshot and emits it downstream, one value
 * per snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class OnboardingDoneFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key counts as false, so onboarding reads as unfinished until the flag is
        // stored.
        val done = value[repository.ONBOARDING_DONE_KEY] ?: false
        downstream.emit(done)
    }
}
