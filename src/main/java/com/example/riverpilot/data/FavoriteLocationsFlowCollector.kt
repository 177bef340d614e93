/*
 * Reads the JSON array under FAVORITES_KEY from each Preferences snapshot and emits the decoded
 * favorite locations downstream, one list for each snapshot, even when only other keys changed.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import com.example.riverpilot.navigation.data.FavoriteLocation
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST")
class FavoriteLocationsFlowCollector(
    private val collector: FlowCollector<List<FavoriteLocation>>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Any exception while reading or parsing is turned into an empty list, so a corrupt value
        // never stops the stream.
        val list = try {
            val json = (value.get(repository.FAVORITES_KEY) ?: "[]")
            // The anonymous TypeToken subclass keeps the element type that erasure would otherwise
            // drop.
            val type = object : TypeToken<List<FavoriteLocation>>() {}.type
            repository.gson.fromJson<List<FavoriteLocation>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        // emit sits outside the try, so exceptions thrown downstream are not swallowed.
        collector.emit(list)
    }
}
