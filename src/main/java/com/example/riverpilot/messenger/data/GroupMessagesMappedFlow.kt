/*
 * Exposes an entity-list flow as a chat-message flow. Every collect call collects the upstream
 * again through a new mapping collector, so nothing is cached between collectors.
 */
package com.example.riverpilot.messenger.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupMessagesMappedFlow(

            private val upstream: Flow<List<com.example.riverpilot.data.ChatMessageEntity>>,
            
            private val repository: CommsRepository) : Flow<List<ChatMessage>> {

        override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {

        upstream.collect(GroupMessagesMappedCollector(collector, repository))
    }
}
