/*
 * Turns a flow of message entity lists into ChatMessage lists by collecting upstream through
 * DirectMessagesCollector, one conversion per emission.
 */
package com.example.riverpilot.messenger.data

import com.example.riverpilot.data.ChatMessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DirectMessagesFlow(
    private val upstream: Flow<List<ChatMessageEntity>>,
    private val repository: CommsRepository
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        // Suspends until the upstream flow completes.
        upstream.collect(DirectMessagesCollector(collector, repository))
    }
}
