/*
 * Maps each stored preferences snapshot to exactly one LAN IP for the wrapped collector. It tries
 * the LAN key first, then the older IP key, then a configured default.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LanIpCollector(
    private val downstream: FlowCollector<String>,
    private val repository: AppRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val lanIp: String? = value.get<String>(this.repository.LAN_IP_KEY)
        val ip: String = if (lanIp != null) {
            lanIp
        } else {
            val oldIp: String? = value.get<String>(this.repository.IP_KEY)
            // The old IP is ignored when it is the 192.168.4.1 address.
            val usable: String? = if (oldIp == null || oldIp.trim() == "192.168.4.1") null else oldIp
            // Reached when the old key is absent or was rejected above.
            usable ?: EndpointConfig.BMS_DEFAULT_IP
        }
        this.downstream.emit(ip)
    }
}
