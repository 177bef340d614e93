/*
 * Puts each emitted favorites list into the UI state, replacing the previous list; an empty
 * emission clears the favorites.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.navigation.data.FavoriteLocation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FavoritesCollector(private val vm: AppViewModel) : FlowCollector<List<FavoriteLocation>> {
    override suspend fun emit(value: List<FavoriteLocation>) {
        vm._uiState.update { it.copy(favoriteLocations = value) }
    }
}
