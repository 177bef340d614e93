/*
 * Maps each Preferences snapshot to one IP string and passes it on, falling back to
 * EndpointConfig.BMS_DEFAULT_IP when IP_KEY is absent.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class EspIpFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.IP_KEY] ?: EndpointConfig.BMS_DEFAULT_IP)
    }
}
