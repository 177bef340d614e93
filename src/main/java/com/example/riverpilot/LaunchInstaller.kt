/*
 * Does nothing when the intent is null; otherwise it starts the intent, suspends 300 ms, clears
 * the stored intent, then finishes every activity in this task.
 */
package com.example.riverpilot

import android.content.Intent

import androidx.compose.runtime.State

import com.example.riverpilot.ui.AppViewModel

import kotlinx.coroutines.delay

suspend fun launchInstaller(activity: MainActivity, viewModel: AppViewModel, installerIntent: State<Intent?>) {
    installerIntent.value?.let{intent->
        activity.startActivity(intent)
        delay(300)
        viewModel.clearInstallerIntent()
        activity.finishAffinity()
    }
}
