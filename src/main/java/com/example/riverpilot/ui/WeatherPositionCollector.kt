/*
 * Last step of the coordinate pipeline: each received pair calls the weather view model's
 * checkAndFetchWeather with latitude first and longitude second.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

class WeatherPositionCollector(private val model: AppViewModel) :
    FlowCollector<Pair<Double, Double>> {
    override suspend fun emit(pair: Pair<Double, Double>) {
        model.hydrometeoVM.checkAndFetchWeather(pair.first, pair.second)
    }
}
