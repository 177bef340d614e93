/*
 * Parses each emitted name into a SonarSource, using LOCAL_ESP when the name matches no constant,
 * and passes the result to applySonarSource.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.telemetry.data.SonarSource
import kotlinx.coroutines.flow.FlowCollector

internal class SonarSourceCollector(private val vm: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val mode = try { SonarSource.valueOf(value) } catch (_: Exception) { SonarSource.LOCAL_ESP }
        vm.applySonarSource(mode)
    }
}
