package com.example.riverpilot.ui

import com.example.riverpilot.navigation.data.FavoriteLocation

/** Non-lambda select action for a FavoriteLocation item. */
internal class FavoriteSelectAction(
    private val onSelect: (FavoriteLocation) -> Unit,
    private val fav: FavoriteLocation
) : () -> Unit {
    /**
     * Holds the item so the callback receives this exact FavoriteLocation when invoked.
     */
    override fun invoke() { onSelect(fav) }
}
