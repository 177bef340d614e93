/*
 * Maps each Preferences snapshot to its SONAR_SOURCE_KEY string before emitting it downstream; an
 * absent key yields "LOCAL_ESP", so collectors never see null.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SonarSourceCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
)   : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[repository.SONAR_SOURCE_KEY] ?: "LOCAL_ESP"
        )
    }
}
