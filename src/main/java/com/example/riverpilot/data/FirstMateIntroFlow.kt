package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: each collect subscribes to upstream anew and maps every Preferences value through
 * FirstMateIntroCollector.
 */
class FirstMateIntroFlow(private val upstream: Flow<Preferences>, private val repository: AppRepository) : Flow<String> {
    /**
     * A fresh FirstMateIntroCollector per collect keeps concurrent collections from sharing a
     * collector instance.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(FirstMateIntroCollector(collector, repository))
    }
}
