/*
 * Converts each list of message entities to chat messages, element by element in order, with the
 * repository as the receiver for the mapping; an empty list is still passed downstream.
 */
package com.example.riverpilot.messenger.data

import kotlinx.coroutines.flow.FlowCollector

class GroupMessagesMappedCollector(

                private val downstream: FlowCollector<List<ChatMessage>>,
                
            private val repository: CommsRepository) : FlowCollector<List<com.example.riverpilot.data.ChatMessageEntity>> {

        override suspend fun emit(value: List<com.example.riverpilot.data.ChatMessageEntity>) {

        downstream.emit(with(repository) { value.map { it.toChatMessage() } })
    }
}
