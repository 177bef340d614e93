/*
 * Parses the JSON stored under the voice report config key on every preferences snapshot and
 * always emits a usable VoiceReportConfig downstream.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VoiceReportConfigCollector(private val collector: FlowCollector<VoiceReportConfig>, private val repository: AppRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val config = try {
            // Gson returns null for a null string, so an unset key also yields the default config.
            repository.gson.fromJson(value[repository.VOICE_REPORT_CONFIG_KEY], VoiceReportConfig::class.java) ?: VoiceReportConfig()
        } catch (e: Exception) {
            // Malformed JSON gives a default config instead of failing the flow.
            VoiceReportConfig()
        }
        collector.emit(config)
    }
}
