/*
 * Compose effect cleanup that unregisters a destination-change listener from the nav controller,
 * so it stops firing once the effect leaves composition or restarts.
 */
package com.example.riverpilot

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

class NavListenerDisposable(private val navController: NavHostController,
                            private val listener: NavController.OnDestinationChangedListener
): DisposableEffectResult {
    override fun dispose() {
        navController.removeOnDestinationChangedListener(listener)
    }
}
