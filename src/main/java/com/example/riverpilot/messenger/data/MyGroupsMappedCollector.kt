/*
 * Maps every emitted list of group entities to group info with the repository's conversion and
 * forwards it downstream, keeping order and forwarding empty lists unchanged.
 */
package com.example.riverpilot.messenger.data

import kotlinx.coroutines.flow.FlowCollector

class MyGroupsMappedCollector(

                private val downstream: FlowCollector<List<GroupInfo>>,
                
            private val repository: CommsRepository) : FlowCollector<List<com.example.riverpilot.data.GroupInfoEntity>> {

        override suspend fun emit(value: List<com.example.riverpilot.data.GroupInfoEntity>) {

        downstream.emit(with(repository) { value.map { it.toGroupInfo() } })
    }
}
