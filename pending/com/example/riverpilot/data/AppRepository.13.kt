package com.example.riverpilot.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.example.riverpilot.navigation.data.FavoriteLocation

class AppRepository(private val context: Context) {

    // Overwrites the stored favourites with the given list, saved as one JSON string.
    suspend fun replaceFavoriteLocations(favs: List<FavoriteLocation>) {
        // The edit runs as one atomic DataStore transaction, so readers never see a partial list;
        // an empty list is stored as "[]".
        context.dataStore.edit { it[FAVORITES_KEY] = gson.toJson(favs) }
    }
}
