/*
 * Watches display state changes and asks the view model to reconnect whenever a display turns on;
 * additions and removals are ignored.
 */
package com.example.riverpilot.ui

import android.hardware.display.DisplayManager
import android.view.Display

import com.example.riverpilot.selfhealing.data.DeviceLogger

class ScreenOnDisplayListener internal constructor(
    private val dm: DisplayManager,
    private val viewModel: AppViewModel
) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(id: Int) {}
    override fun onDisplayRemoved(id: Int) {}
    override fun onDisplayChanged(id: Int) {
        // Stops quietly if the id no longer resolves to a display.
        val display = dm.getDisplay(id) ?: return
        val state = display.state
        DeviceLogger.d("BmsReconnect", "DisplayListener: displayId=$id state=$state (ON=2 OFF=1)")
        // Only the on state reconnects; off or other states are just logged.
        if (state == Display.STATE_ON) {
            DeviceLogger.d("BmsReconnect", "Screen ON — pozivam reconnectIfNeeded()")
            viewModel.reconnectIfNeeded()
        }
    }
}
