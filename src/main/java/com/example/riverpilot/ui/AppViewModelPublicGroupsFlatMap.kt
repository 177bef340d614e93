package com.example.riverpilot.ui

import com.example.riverpilot.messenger.data.GroupInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class AppViewModelPublicGroupsFlatMap(
    private val model: AppViewModel
) {
    // Emits the public groups for the given value, or an empty list when there is none.
    suspend fun invoke(collector: FlowCollector<List<GroupInfo>>, value: String?) {
        // Without a value there is nothing to look up, so a single empty list stands in for the
        // public groups.
        val flow: Flow<List<GroupInfo>> =
            if (value == null) {
                flowOf(emptyList())
            } else {
                model.repository.publicGroupsFlow(value)
            }
        // Emits every list the inner flow produces, so public group updates keep reaching the
        // collector.
        collector.emitAll(flow)
    }
}
