/*
 * Turns each Preferences snapshot into the set of enabled layer names, expanding the stored
 * "notices" marker into the repository's notice series.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class IencEnabledLayersFlowCollector(
    private val collector: FlowCollector<Set<String>>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored set {"a","notices"} becomes {"a"} plus every NOTICE_SERIES entry. An absent key
        // yields IENC_DEFAULT_LAYERS.
        collector.emit(value[repository.IENC_ENABLED_LAYERS_KEY]?.let { layers ->
            if (layers.contains("notices"))
                (layers - "notices") + repository.NOTICE_SERIES
            else
                layers
        } ?: repository.IENC_DEFAULT_LAYERS)
    }
}
