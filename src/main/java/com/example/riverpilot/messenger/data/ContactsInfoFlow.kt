/*
 * Turns a flow of contact entity lists into ContactInfo lists by collecting upstream through
 * ContactsInfoCollector.
 */
package com.example.riverpilot.messenger.data

import com.example.riverpilot.data.ContactEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactsInfoFlow(
    private val upstream: Flow<List<ContactEntity>>,
    private val repository: CommsRepository
) : Flow<List<ContactInfo>> {
    override suspend fun collect(collector: FlowCollector<List<ContactInfo>>) {
        // A fresh wrapper is built on every collect call.
        upstream.collect(ContactsInfoCollector(collector, repository))
    }
}
