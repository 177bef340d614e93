/*
 * Exposes the stored FCM token as a cold String flow: each collect subscribes to the preferences
 * upstream and maps values through FcmTokenMapper.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FcmTokenFlow(private val upstream: Flow<Preferences>, private val repository: AppRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(FcmTokenMapper(collector, repository))
    }
}
