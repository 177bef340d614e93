/*
 * Decodes the JSON array stored under SESSIONS_KEY into a list of water sessions and emits one
 * list for each Preferences snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST")
class AllSessionsFlowCollector(
    private val collector: FlowCollector<List<WaterSession>>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as "[]", so an empty store emits an empty list.
        val json = (value.get(repository.SESSIONS_KEY) ?: "[]")
        val type = object : TypeToken<List<WaterSession>>() {}.type
        // There is no try/catch here, so malformed JSON throws out of emit and ends the
        // collection. A JSON null becomes an empty list.
        val list: List<WaterSession> = repository.gson.fromJson(json, type) ?: emptyList()
        collector.emit(list)
    }
}
