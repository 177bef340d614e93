/*
 * Mirrors the demo-mode flag into the view model, then starts or stops the demo location feed to
 * match it.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

class DemoModeCollector(private val viewModel: AppViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._demoMode.value = value
        if (value) viewModel.startDemoLocation() else viewModel.stopDemoLocation()
    }
}
