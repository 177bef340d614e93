/*
 * Forwards a coordinate pair only when its latitude is non-zero; longitude is not checked, so
 * (0.0, 5.0) is dropped and (45.0, 0.0) passes.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

class NonZeroCoordinatesCollector(private val collector: FlowCollector<Pair<Double, Double>>) :
    FlowCollector<Pair<Double, Double>> {
    override suspend fun emit(value: Pair<Double, Double>) {
        if (value.first != 0.0) collector.emit(value)
    }

}
