/*
 * Decodes the JSON array stored under VOYAGE_LOGS_KEY into voyage logs and emits one list for each
 * Preferences snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import com.example.riverpilot.navigation.data.VoyageLog
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST")
class VoyageLogsFlowCollector(
    private val collector: FlowCollector<List<VoyageLog>>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Any failure while reading or parsing falls back to an empty list, as does a missing key
        // read as "[]".
        val list = try {
            val json = (value.get(repository.VOYAGE_LOGS_KEY) ?: "[]")
            // The anonymous TypeToken subclass keeps the List<VoyageLog> element type that erasure
            // would drop.
            val type = object : TypeToken<List<VoyageLog>>() {}.type
            repository.gson.fromJson<List<VoyageLog>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        // This call is outside the try, so errors thrown downstream propagate.
        collector.emit(list)
    }
}
