/*
 * Maps each preferences snapshot to one sonar IP string for the wrapped collector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored sonar LAN IP, defaulting to "192.168.1.152".
class SonarIpCollector(
    private val downstream: FlowCollector<String>,
    private val repository: AppRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored value is used as-is, even if it is blank.
        val ip: String = value.get<String>(this.repository.SONAR_IP_KEY) ?: EndpointConfig.SONAR_DEFAULT_IP
        this.downstream.emit(ip)
    }
}
