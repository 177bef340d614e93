/*
 * Decodes the JSON array stored under SAVED_ROUTES_KEY into saved routes and emits one list for
 * each Preferences snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import com.example.riverpilot.navigation.data.SavedRoute
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST")
class SavedRoutesFlowCollector(
    private val collector: FlowCollector<List<SavedRoute>>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key, a JSON null or a parse failure all end up as an empty list rather than an
        // error.
        val list = try {
            val json = (value.get(repository.SAVED_ROUTES_KEY) ?: "[]")
            // A TypeToken subclass keeps the List<SavedRoute> type argument at runtime for Gson.
            val type = object : TypeToken<List<SavedRoute>>() {}.type
            repository.gson.fromJson<List<SavedRoute>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        // Only decoding is guarded; an exception from the downstream collector still propagates.
        collector.emit(list)
    }
}
