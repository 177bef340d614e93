/*
 * Drives the battery screen against the test `device` shared through `ScreenTest`. Readings set on
 * the device before composition must reach the view model's state and then the screen. A click on
 * the charging switch must turn the device's switch on, and that change must come back through the
 * view model before the switch shows as on.
 */
package com.example.riverpilot.ui

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.riverpilot.designsystem.RpTheme
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The battery screen over the BMS stream of the ESP device stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class BatteryScreenTest : ScreenTest() {

    @Test
    fun deviceReadingsShowAndTheChargingSwitchFollowsTheDevice() {
        device.setSwitch("switch-charging", false)
        device.setSensor("sensor-battery_voltage", 13.21, "V")
        compose.setContent { RpTheme { BatteryScreen(vm) } }
        // `takeIf` gives null until the voltage has arrived, so `await` waits past it. The text is
        // only checked once the view model holds the reading.
        await { vm.uiState.value.takeIf { it.voltage == 13.21 } }
        compose.onNodeWithText("13.21 V").assertExists()
        compose.onNodeWithText("Povezano").assertExists()
        // The switch must start off, as set on the device at the top of the test.
        compose.onNodeWithText("Punjenje").assertIsOff().performClick()
        // The click travels to the device first. The screen is asserted only after the device's
        // state has also come back through `uiState`.
        await { device.isSwitchOn("switch-charging").takeIf { it } }
        await { vm.uiState.value.chargingEnabled.takeIf { it } }
        compose.onNodeWithText("Punjenje").assertIsOn()
    }
}
