/*
 * A cold Flow of the orientation setting. Every collect re-subscribes to the Preferences flow and
 * delegates mapping to OrientationLockFlowCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrientationLockFlow(
    private val flow: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(OrientationLockFlowCollector(collector, repository))
    }
}
