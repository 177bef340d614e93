/*
 * Wraps a coordinate flow so that collecting it sends each pair through
 * NonZeroCoordinatesCollector, which drops zero-latitude pairs before they reach the caller.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NonZeroCoordinatesFlow(private val source: Flow<Pair<Double, Double>>) :
    Flow<Pair<Double, Double>> {
    override suspend fun collect(collector: FlowCollector<Pair<Double, Double>>) {
        source.collect(NonZeroCoordinatesCollector(collector))
    }
}
