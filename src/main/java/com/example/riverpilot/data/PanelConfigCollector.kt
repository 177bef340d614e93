/*
 * Converts each preferences snapshot into exactly one PanelConfig for the wrapped collector,
 * reading a JSON object stored under the panel config key. The result is the stored values with
 * per-field fallbacks, or all defaults.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

class PanelConfigCollector(
    private val downstream: FlowCollector<PanelConfig>,
    private val repository: AppRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val jsonStr: String? = value.get<String>(this.repository.PANEL_CONFIG_KEY)
        val result: PanelConfig = if (jsonStr == null) {
            PanelConfig()
        } else {
            // Malformed JSON, or a field that cannot be read as a boolean (such as JSON null or an
            // object), throws here. The catch below then drops every stored field, not only the
            // bad one.
            try {
                val obj: JsonObject? =
                    this.repository.gson.fromJson(jsonStr, JsonObject::class.java)
                // An empty JSON string parses to null and lands here.
                if (obj == null) {
                    PanelConfig()
                } else {
                    // Any key missing from the stored object keeps its default, so
                    // {"showWind":false} changes only showWind.
                    val def: PanelConfig = PanelConfig()
                    PanelConfig(
                        showAvgSpeed = obj.get("showAvgSpeed")?.asBoolean ?: def.showAvgSpeed,
                        showMovingAvgSpeed = obj.get("showMovingAvgSpeed")?.asBoolean ?: def.showMovingAvgSpeed,
                        showElapsedTime = obj.get("showElapsedTime")?.asBoolean ?: def.showElapsedTime,
                        showDistance = obj.get("showDistance")?.asBoolean ?: def.showDistance,
                        showAirTemp = obj.get("showAirTemp")?.asBoolean ?: def.showAirTemp,
                        showWaterTemp = obj.get("showWaterTemp")?.asBoolean ?: def.showWaterTemp,
                        showWind = obj.get("showWind")?.asBoolean ?: def.showWind,
                        showGusts = obj.get("showGusts")?.asBoolean ?: def.showGusts,
                        showUvIndex = obj.get("showUvIndex")?.asBoolean ?: def.showUvIndex
                    )
                }
            } catch (_: Exception) {
                PanelConfig()
            }
        }
        this.downstream.emit(result)
    }
}
