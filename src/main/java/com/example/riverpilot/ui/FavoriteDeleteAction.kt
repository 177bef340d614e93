package com.example.riverpilot.ui

import com.example.riverpilot.navigation.data.FavoriteLocation

/** Non-lambda delete action for a FavoriteLocation item. */
internal class FavoriteDeleteAction(
    private val onDelete: (Long) -> Unit,
    private val fav: FavoriteLocation
) : () -> Unit {
    /**
     * Passes only the id, so onDelete never sees the rest of the item.
     */
    override fun invoke() { onDelete(fav.id) }
}
