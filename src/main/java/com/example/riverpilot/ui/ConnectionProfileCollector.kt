/*
 * Adapts a string collector into a profile collector: each incoming name is converted by
 * ConnectionProfile.fromName and passed downstream.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.ConnectionProfile
import kotlinx.coroutines.flow.FlowCollector

class ConnectionProfileCollector(private val collector: FlowCollector<ConnectionProfile>) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        ConnectionProfile.fromName(value).let { collector.emit(it) }
    }
}
