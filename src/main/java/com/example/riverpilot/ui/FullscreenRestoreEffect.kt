/*
 * A Compose disposable-effect result that, on dispose, shows the system bars on the context's
 * activity window when both exist, then calls exitFullscreen on the view model.
 */
package com.example.riverpilot.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Restores system bars + exits fullscreen on dispose. */
class FullscreenRestoreEffect(
    private val context: Context,
    private val viewModel: AppViewModel
) : DisposableEffectResult {
    override fun dispose() {
        val activity = context as? Activity
        if (activity != null) {
            val window = activity.window
            if (window != null) {
                WindowCompat.getInsetsController(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
        // This call sits outside the Activity check, so it runs even when the context is not an
        // Activity.
        viewModel.exitFullscreen()
    }
}
