package com.example.riverpilot

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.example.riverpilot.data.DashboardState
import com.example.riverpilot.data.UpdateDownloadState
import com.example.riverpilot.data.UpdateInfo
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.data.UnreadCounts
import com.example.riverpilot.ui.AppViewModel

class MainActivity : ComponentActivity() {

    /**
     * These readers take State holders rather than plain values, so the read happens inside the
     * calling composable and subscribes it to later changes.
     */
    private fun readOnboardingCompleted(onboardingCompleted: State<Boolean>): Boolean {
        return onboardingCompleted.value
    }

    private fun readIsOnline(isOnline: State<Boolean>): Boolean {
        return isOnline.value
    }

    private fun readOfflineDialogShown(offlineDialogShown: MutableState<Boolean>): Boolean {
        return offlineDialogShown.value
    }

    private fun writeOfflineDialogShown(offlineDialogShown: MutableState<Boolean>, value: Boolean) {
        offlineDialogShown.value = value
    }

    fun markOfflineDialogShown(offlineDialogShown: MutableState<Boolean>) {
        writeOfflineDialogShown(offlineDialogShown, true)
    }

    @Composable
    fun OfflineDialogButton(offlineDialogShown: MutableState<Boolean>) {
        // Tapping OK only sets the flag to true; nothing here resets it, so the offline dialog
        // stays marked as shown for the lifetime of that state.
        TextButton(
            onClick = { markOfflineDialogShown(offlineDialogShown) },
            content = { Text("OK", color = Color.Cyan) },
        )
    }

    fun markIntroSeen(viewModel: AppViewModel) {
        viewModel.setIntroSeen()
    }

    private fun readDashboardState(uiState: State<DashboardState>): DashboardState {
        return uiState.value
    }

    private fun readBottomNavSelected(bottomNavSelected: State<Set<String>>): Set<String> {
        return bottomNavSelected.value
    }

    fun readOrientationLock(orientationLock: State<String>): String {
        return orientationLock.value
    }

    private fun readPendingUpdate(pendingUpdate: State<UpdateInfo?>): UpdateInfo? {
        return pendingUpdate.value
    }

    private fun readDownloadState(downloadState: State<UpdateDownloadState>): UpdateDownloadState {
        return downloadState.value
    }

    private fun readDownloadProgress(downloadProgress: State<Float>): Float {
        return downloadProgress.value
    }

    private fun readShowUpdateSuccess(showUpdateSuccess: State<Boolean>): Boolean {
        return showUpdateSuccess.value
    }

    fun readInstallerIntent(installerIntent: State<Intent?>): Intent? {
        return installerIntent.value
    }

    private fun readUnreadCounts(unreadCounts: State<UnreadCounts?>): UnreadCounts? {
        return unreadCounts.value
    }

    // The update can only be dismissed before a download has started.
    fun dismissUpdateIfIdle(viewModel: AppViewModel, downloadState: State<UpdateDownloadState>) {
        // Any state other than IDLE, including INSTALLING, ignores the dismiss request.
        if (readDownloadState(downloadState) == UpdateDownloadState.IDLE) {
            viewModel.dismissUpdate()
        }
    }

    @Composable
    fun UpdateStatusTitle(downloadState: State<UpdateDownloadState>) {
        Text(
            text = when (readDownloadState(downloadState)) {
                UpdateDownloadState.IDLE -> "Nova verzija dostupna"
                UpdateDownloadState.DOWNLOADING -> "Preuzimanje..."
                UpdateDownloadState.INSTALLING -> "Instaliranje..."
            },
            color = Color.Cyan,
            style = RpTheme.type.title.copy(fontWeight = FontWeight.Bold),
        )
    }

    /**
     * The caller must supply a non-null update; the pending update is nullable and is expected to
     * be checked first.
     */
    @Composable
    fun UpdateDetails(
        update: UpdateInfo,
        downloadProgress: State<Float>,
        downloadState: State<UpdateDownloadState>,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The details area swaps its whole content per state: version and changelog while
            // idle, percentage and bar while downloading, a single line while installing.
            when (readDownloadState(downloadState)) {
                UpdateDownloadState.IDLE -> {
                    Text(
                        text = "Verzija ${update.version} (build ${update.build})\n",
                        color = Color(0xFFCCDDEE),
                        style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold),
                    )
                    Text(
                        text = update.changelog,
                        color = Color(0xFFAABBCC),
                        style = RpTheme.type.body,
                    )
                }
                UpdateDownloadState.DOWNLOADING -> {
                    // Percent text truncates toward zero, so 0.999 shows "99%" and only exactly
                    // 1.0 shows "100%"; progress is assumed to be a fraction in 0..1.
                    Text(
                        text = "${(readDownloadProgress(downloadProgress) * 100).toInt()}%",
                        color = Color.Cyan,
                        style = RpTheme.type.body,
                    )
                    Spacer(Modifier.height(RpTheme.spacing.md))
                    // Passing progress as a lambda defers reading the state, so the indicator can
                    // redraw without the whole column recomposing on every tick.
                    LinearProgressIndicator(
                        progress = { readDownloadProgress(downloadProgress) },
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF44DD88),
                        trackColor = Color(0xFF003366),
                    )
                }
                UpdateDownloadState.INSTALLING -> {
                    Text(
                        text = "Pokreće se instalacija...",
                        color = Color(0xFFCCDDEE),
                        style = RpTheme.type.body,
                    )
                }
            }
        }
    }

    @Composable
    fun UpdateButton(
        viewModel: AppViewModel,
        update: UpdateInfo,
        downloadState: State<UpdateDownloadState>,
    ) {
        // Hiding the button outside IDLE prevents a second startUpdate call for the same update
        // while a download or install is already running.
        if (readDownloadState(downloadState) == UpdateDownloadState.IDLE) {
            TextButton(
                onClick = { viewModel.startUpdate(update.downloadUrl) },
                content = { Text("Preuzmi i instaliraj", color = Color.Cyan) },
            )
        }
    }
}
