/*
 * Cold flow of the cached LicenseInfo or null: each collect subscribes to the preferences upstream
 * and maps values with LicenseInfoMapper.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LicenseInfoFlow(private val upstream: Flow<Preferences>, private val repository: AppRepository) : Flow<LicenseInfo?> {
    override suspend fun collect(collector: FlowCollector<LicenseInfo?>) {
        upstream.collect(LicenseInfoMapper(collector, repository))
    }
}
