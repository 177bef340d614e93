/*
 * Turns a flow of group-entity lists into group info lists. Each collect runs the upstream anew,
 * wrapping the caller in a new mapping collector.
 */
package com.example.riverpilot.messenger.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PublicGroupsMappedFlow(

            private val upstream: Flow<List<com.example.riverpilot.data.GroupInfoEntity>>,
            
            private val repository: CommsRepository) : Flow<List<GroupInfo>> {

        override suspend fun collect(collector: FlowCollector<List<GroupInfo>>) {

        upstream.collect(PublicGroupsMappedCollector(collector, repository))
    }
}
