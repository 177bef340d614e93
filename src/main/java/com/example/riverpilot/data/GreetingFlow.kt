/*
 * Turns a preferences flow into a flow of the stored voice greeting text.
 */
package com.example.riverpilot.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

    class GreetingFlow(
        private val flow: Flow<Preferences>,
        private val repository: AppRepository
    ) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            // Each collect call starts its own upstream collection, so nothing is cached or shared
            // between collectors.
            flow.collect(GreetingFlowCollector(collector, repository))
        }
    }
