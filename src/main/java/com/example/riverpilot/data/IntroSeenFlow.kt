/*
 * Exposes a Preferences flow as a Boolean flow for the intro-seen flag: collecting it collects the
 * upstream flow through IntroSeenFlowCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IntroSeenFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(IntroSeenFlowCollector(collector, repository))
    }
}
