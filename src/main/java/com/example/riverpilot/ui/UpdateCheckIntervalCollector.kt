/*
 * Stores each emitted check-interval string as is, without parsing, in _updateCheckInterval.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

internal class UpdateCheckIntervalCollector(private val vm: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) { vm._updateCheckInterval.value = value }
}
