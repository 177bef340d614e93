/*
 * Wraps a ChatMessage collector so it accepts message entity lists, mapping each entity with the
 * repository's toChatMessage before forwarding.
 */
package com.example.riverpilot.messenger.data

import com.example.riverpilot.data.ChatMessageEntity
import kotlinx.coroutines.flow.FlowCollector

class DirectMessagesCollector(
    private val downstream: FlowCollector<List<ChatMessage>>,
    private val repository: CommsRepository
) : FlowCollector<List<ChatMessageEntity>> {
    override suspend fun emit(value: List<ChatMessageEntity>) {
        // List order is kept by the map.
        downstream.emit(with(repository) { value.map { it.toChatMessage() } })
    }
}
