/*
 * Emits the stored orientation string for each Preferences snapshot, defaulting to "portrait" when
 * ORIENTATION_KEY has no value.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class OrientationLockFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.ORIENTATION_KEY] ?: "portrait")
    }
}
