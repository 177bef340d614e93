/*
 * Shows the battery telemetry from the view model's UI state as label and value rows, and lets the
 * user switch the BMS charging and discharging gates. The screen collects uiState and recomposes
 * on each emission. BatteryRow lays out one reading. BmsGate lays out one gate: its switch only
 * reflects the `on` value passed in, while a tap goes out through telemetryVM.sendSwitchCommand.
 */
package com.example.riverpilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.example.riverpilot.R
import com.example.riverpilot.designsystem.RpTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The BMS readouts of the telemetry stream, and its charging and discharging gates. */
@Composable
fun BatteryScreen(viewModel: AppViewModel) {
    // Collecting here means every row below is read from the same state snapshot in each
    // recomposition.
    val state by viewModel.uiState.collectAsState()
    // remember keeps one formatter across recompositions; the fixed pattern and US locale give
    // 24-hour times such as 14:05:09 whatever the device locale is.
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RpTheme.colors.background)
            .verticalScroll(rememberScrollState())
            .padding(RpTheme.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
    ) {
        Text(stringResource(R.string.marine_bms_dashboard), color = RpTheme.colors.textPrimary, style = RpTheme.type.titleLarge)
        // One isConnected check picks both the label and its colour, so the two cannot disagree.
        Text(
            stringResource(if (state.isConnected) R.string.connected else R.string.disconnected),
            color = if (state.isConnected) RpTheme.colors.success else RpTheme.colors.critical,
            style = RpTheme.type.label
        )
        BatteryRow(stringResource(R.string.telemetry_source_label), state.telemetrySource.label)
        // lastUpdate is read as epoch milliseconds; 0 or below means no sample has arrived yet, so
        // the waiting text is shown instead of a formatted time.
        BatteryRow(
            stringResource(R.string.last_update),
            if (state.lastUpdate > 0) timeFormat.format(Date(state.lastUpdate)) else stringResource(R.string.waiting_data)
        )
        state.error?.let { Text(it, color = RpTheme.colors.critical, style = RpTheme.type.caption) }
        HorizontalDivider(color = RpTheme.colors.outline)
        // String.format uses the device's default locale, so the decimal separator may be a comma;
        // 13.256 shows as 13.26 V.
        BatteryRow(stringResource(R.string.voltage), "%.2f V".format(state.voltage))
        BatteryRow(stringResource(R.string.current), "%.2f A".format(state.current))
        // %.0f rounds and %% prints a literal percent sign: 87.6 becomes 88 %.
        BatteryRow(stringResource(R.string.battery_label), "%.0f %%".format(state.percentage))
        BatteryRow(stringResource(R.string.temp), "%.1f °C".format(state.temperature))
        // Each cell gets three decimals and the cells are joined by two spaces: [3.3141, 3.3]
        // gives "3.314  3.300"; an empty list leaves the value blank.
        BatteryRow(stringResource(R.string.cell_voltages), state.cellVoltages.joinToString("  ") { "%.3f".format(it) })
        BatteryRow(stringResource(R.string.wifi_signal), "${state.wifiSignal} dBm")
        BatteryRow(stringResource(R.string.total_cycles), "${state.cycleCount}")
        HorizontalDivider(color = RpTheme.colors.outline)
        Text(stringResource(R.string.bms_control_gates), color = RpTheme.colors.textSecondary, style = RpTheme.type.overline)
        // The lambda receives the requested new value and sends it with the command name;
        // chargingEnabled is not changed here, so the switch moves only when the state does.
        BmsGate(stringResource(R.string.charging), state.chargingEnabled) { viewModel.telemetryVM.sendSwitchCommand("switch-charging", it) }
        BmsGate(stringResource(R.string.discharging), state.dischargingEnabled) { viewModel.telemetryVM.sendSwitchCommand("switch-discharging", it) }
        if (state.isBalancing) {
            Text(stringResource(R.string.balancing_active), color = RpTheme.colors.warning, style = RpTheme.type.label)
        }
    }
}

@Composable
private fun BatteryRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = RpTheme.colors.textSecondary, style = RpTheme.type.body)
        Text(value, color = RpTheme.colors.textPrimary, style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold))
    }
}

/** A gate shows the state the BMS last reported; a change goes to the BMS as a command, and the switch follows its answer. */
@Composable
private fun BmsGate(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable on the whole row makes the label and the switch one click target, announced to
    // accessibility as a switch; a tap calls onChange with the opposite of on.
    Row(
        Modifier.fillMaxWidth().toggleable(value = on, role = Role.Switch, onValueChange = onChange),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = RpTheme.colors.textPrimary, style = RpTheme.type.body)
        // With onCheckedChange null the Switch only displays the state, so each tap is handled
        // once, by the row.
        Switch(checked = on, onCheckedChange = null)
    }
}
