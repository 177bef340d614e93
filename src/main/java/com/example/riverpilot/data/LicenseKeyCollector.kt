/*
 * Maps each Preferences snapshot to the string under repository.LICENSE_KEY_KEY and emits it
 * downstream, substituting an empty string when it is unset.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LicenseKeyCollector(private val collector: FlowCollector<String>, private val repository: AppRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.LICENSE_KEY_KEY] ?: "")
    }
}
