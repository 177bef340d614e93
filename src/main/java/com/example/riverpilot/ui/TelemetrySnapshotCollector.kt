/*
 * Merges each non-null latest snapshot into the UI state and logs its charge and depth; null
 * emissions change nothing.
 */
package com.example.riverpilot.ui

import android.util.Log
import com.example.riverpilot.data.DashboardState
import com.example.riverpilot.data.TelemetrySnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TelemetrySnapshotCollector(private val vm: AppViewModel) : FlowCollector<TelemetrySnapshot?> {
    override suspend fun emit(value: TelemetrySnapshot?) {
        value?.let { snap ->
            Log.d("RiverPilotNetwork", "Room latest: soc=${snap.soc}, depth=${snap.sonarDepthM}")
            vm._uiState.update { state: DashboardState ->
                state.copy(
                    sonarDepthM = if (snap.sonarDepthM > 0) snap.sonarDepthM else state.sonarDepthM,
                    isShallowWater = state.isSonarEnabled && snap.sonarDepthM > 0 && snap.sonarDepthM < state.criticalDepthM
                )
            }
        }
    }
}
