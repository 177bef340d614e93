/*
 * Compose effect cleanup that turns the root view's keep-screen-on flag off when disposed.
 */
package com.example.riverpilot

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val rootView: View) : DisposableEffectResult {
    override fun dispose() {
        rootView.keepScreenOn = false
    }
}
