/*
 * Reads a JSON config string from each preference snapshot and emits, for each country, the set of
 * layer names whose value is true.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

@Suppress("TooGenericExceptionCaught")
internal class LayersByCountryFlowCollector(
    private val downstream: FlowCollector<Map<String, Set<String>>>,
    private val repository: AppRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val jsonRaw = value[repository.SYSTEM_CONFIG_JSON_KEY]
        // An absent key still emits an empty map instead of skipping the emission.
        val parsed = if (jsonRaw == null) {
            emptyMap()
        } else {
            // Any parse or shape error, such as a country entry that is not an object, is caught,
            // and the whole result becomes empty.
            try {
                val root = repository.gson.fromJson(jsonRaw, JsonObject::class.java)
                val layersByCountry = root?.getAsJsonObject("layers_by_country")
                // Without "layers_by_country" the map is empty; otherwise
                // {"rs":{"a":true,"b":false}} becomes {"RS":{"a"}}, and codes that collide after
                // upper-casing keep the last entry.
                if (layersByCountry == null) {
                    emptyMap()
                } else {
                    // Upper-cased country code -> names of the layers flagged true
                    layersByCountry.entrySet().associate { (countryCode, countryEl) ->
                        countryCode.uppercase() to countryEl.asJsonObject.entrySet()
                            .filter { it.value.asBoolean }
                            .map { it.key }
                            .toSet()
                    }
                }
            } catch (e: Exception) {
                emptyMap()
            }
        }
        downstream.emit(parsed)
    }
}
