/*
 * Wraps a ChatMessage-style downstream collector so it accepts contact entity lists, converting
 * each list to ContactInfo before forwarding it.
 */
package com.example.riverpilot.messenger.data

import com.example.riverpilot.data.ContactEntity
import kotlinx.coroutines.flow.FlowCollector

class ContactsInfoCollector(
    private val downstream: FlowCollector<List<ContactInfo>>,
    private val repository: CommsRepository
) : FlowCollector<List<ContactEntity>> {
    override suspend fun emit(value: List<ContactEntity>) {
        // An empty upstream list is still forwarded, as an empty list.
        downstream.emit(with(repository) { value.map { it.toContactInfo() } })
    }
}
