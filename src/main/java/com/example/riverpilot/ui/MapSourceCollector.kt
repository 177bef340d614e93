/*
 * Parses the stored map source name and writes it into the UI state; copy leaves every other UI
 * field as it was.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.MapSource
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class MapSourceCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // A name that matches no MapSource constant falls back to OSM_OPENSEAMAP.
        val source = try { MapSource.valueOf(value) } catch (e: Exception) { MapSource.OSM_OPENSEAMAP }
        viewModel._uiState.update { it.copy(mapSource = source) }
    }
}
