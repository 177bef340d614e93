/*
 * Maps one preference snapshot to its stored country code and passes it downstream.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CountryCodeFlowCollector(
    private val downstream: FlowCollector<String>,
    private val repository: AppRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to "RS", so downstream never receives null.
        downstream.emit(
            value[
                repository.COUNTRY_CODE_KEY,
            ] ?: "RS",
        )
    }
}
