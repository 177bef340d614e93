/*
 * Cold String flow of the landing URL: each collect subscribes to the preferences upstream anew
 * and maps every value through LandingUrlMapper.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LandingUrlFlow(private val upstream: Flow<Preferences>, private val repository: AppRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LandingUrlMapper(collector, repository))
    }
}
