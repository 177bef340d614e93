package com.example.riverpilot.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppRepositoryMapFlow11(
    private val flow: Flow<Any?>,
    private val repository: AppRepository
) : Flow<String> {
    /**
     * Collects the upstream flow through a collector built per collection, so each collector gets
     * its own downstream collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(AppRepositoryMapFlow11Collector(collector, repository))
    }
}
