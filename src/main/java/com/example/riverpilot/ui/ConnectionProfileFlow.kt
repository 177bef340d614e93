/*
 * Wraps a string flow so that collecting it yields connection profiles; each collect call collects
 * the source again through a ConnectionProfileCollector.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.ConnectionProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectionProfileFlow(private val source: Flow<String>) : Flow<ConnectionProfile> {
    override suspend fun collect(collector: FlowCollector<ConnectionProfile>) =
        source.collect(ConnectionProfileCollector(collector))
}
