/*
 * Swaps the saved-routes list in the UI state for each emitted list; update reruns the copy if the
 * state changed concurrently.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.navigation.data.SavedRoute
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SavedRoutesCollector(private val vm: AppViewModel) : FlowCollector<List<SavedRoute>> {
    override suspend fun emit(value: List<SavedRoute>) {
        vm._uiState.update { it.copy(savedRoutes = value) }
    }
}
