package com.example.riverpilot.ui

import com.example.riverpilot.messenger.data.ChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class AppViewModelGroupMessagesFlatMap(
    private val model: AppViewModel
) {
    // Emits the group messages for the given value, or an empty list when there is none.
    suspend fun invoke(collector: FlowCollector<List<ChatMessage>>, value: String?) {
        // Without a value there is nothing to look up, so a single empty list stands in for the
        // group messages.
        val flow: Flow<List<ChatMessage>> =
            if (value == null) {
                flowOf(emptyList())
            } else {
                model.repository.groupMessagesFlow(value)
            }
        // Emits every list the inner flow produces, so new group messages keep reaching the
        // collector.
        collector.emitAll(flow)
    }
}
