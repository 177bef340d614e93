package com.example.riverpilot.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppRepositoryMappedFlow(
    private val flow: Flow<Any?>,
    private val repository: AppRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(AppRepositoryMappedFlowCollector(collector, repository))
    }
}
