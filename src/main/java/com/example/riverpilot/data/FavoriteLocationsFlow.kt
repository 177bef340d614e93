/*
 * Exposes the saved favorite locations as a flow of lists by adapting a Preferences flow. All
 * decoding happens in FavoriteLocationsFlowCollector, once for each upstream snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import com.example.riverpilot.navigation.data.FavoriteLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST")
class FavoriteLocationsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<List<FavoriteLocation>> {
    override suspend fun collect(collector: FlowCollector<List<FavoriteLocation>>) {
        // The flow is cold: every collect starts a separate upstream collection with its own
        // collector wrapper.
        upstream.collect(com.example.riverpilot.data.FavoriteLocationsFlowCollector(collector, repository))
    }
}
