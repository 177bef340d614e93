/*
 * Wraps an upstream Preferences flow as a Flow<String>, and collecting it collects upstream
 * through a LicenseKeyCollector, so every snapshot yields one license key emission.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LicenseKeyFlow(private val upstream: Flow<Preferences>, private val repository: AppRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LicenseKeyCollector(collector, repository))
    }
}
