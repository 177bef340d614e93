package com.example.riverpilot.ui

import com.example.riverpilot.messenger.data.ContactInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class AppViewModelContactsFlatMap(
    private val model: AppViewModel
) {
    // Emits the contacts for the given value, or an empty list when there is none.
    suspend fun invoke(collector: FlowCollector<List<ContactInfo>>, value: String?) {
        // Without a value there is nothing to look up, so a single empty list stands in for the
        // contacts.
        val flow: Flow<List<ContactInfo>> =
            if (value == null) {
                flowOf(emptyList())
            } else {
                model.repository.contactsFlow(value)
            }
        // Emits every list the inner flow produces, so contact updates keep reaching the
        // collector.
        collector.emitAll(flow)
    }
}
