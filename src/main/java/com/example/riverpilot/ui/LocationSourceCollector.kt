/*
 * Turns the stored location source name into a LocationSource, records it, and switches location
 * input between the phone and the GPS link.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.EndpointConfig
import kotlinx.coroutines.flow.FlowCollector

class LocationSourceCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // valueOf throws on an unknown or malformed name, so such values fall back to
        // PHONE_INTERNAL instead of failing the collector.
        val source = try { LocationSource.valueOf(value) } catch (e: Exception) { LocationSource.PHONE_INTERNAL }
        viewModel._locationSource.value = source
        // Any other source stops phone updates and points the GPS link at the stored ESP address,
        // or at BMS_DEFAULT_IP when that address is blank.
        if (source == LocationSource.PHONE_INTERNAL) viewModel.startPhoneLocationUpdates()
        else { viewModel.stopPhoneLocationUpdates(); viewModel.telemetryVM.applyGpsLink(viewModel._espIp.value.ifBlank { EndpointConfig.BMS_DEFAULT_IP }) }
    }
}
