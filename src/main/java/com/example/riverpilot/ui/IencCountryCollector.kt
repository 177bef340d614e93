/*
 * Stores each emitted string in the view model's country field in upper case, so "at" becomes
 * "AT".
 */
package com.example.riverpilot.ui

import com.example.riverpilot.navigation.ui.IencViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class IencCountryCollector(private val vm: IencViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) { vm.country = value.uppercase() }
}
