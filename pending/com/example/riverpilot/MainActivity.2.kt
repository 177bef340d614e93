package com.example.riverpilot

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.LicenseStatus
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.designsystem.RpThemeConfig
import com.example.riverpilot.designsystem.RpThemeMode
import com.example.riverpilot.ui.AppViewModel
import com.example.riverpilot.ui.LicenseScreen
import com.example.riverpilot.ui.OnboardingIntroScreen
import com.example.riverpilot.ui.OnboardingScreen

class MainActivity : ComponentActivity() {

    /**
     * A vue principal da aplicacao.
     */
    @Composable
    private fun AppContent(
        viewModel: AppViewModel,
        themeModeState: State<RpThemeMode>,
        themeConfigState: State<RpThemeConfig>,
        navController: NavHostController
    ) {
        // Estado da licenca
        val licenseInfo by viewModel.licenseInfo.collectAsState()
        val licenseStatus by viewModel.licenseStatus.collectAsState()

        // Estado do onboarding
        val introSeen by viewModel.introSeen.collectAsState()
        val onboardingCompleted by viewModel.onboardingCompleted.collectAsState()

        // isOnline() is called on every recomposition, and the flow it returns is collected here.
        val isOnline by viewModel.isOnline().collectAsState()
        var offlineDialogShown by remember { mutableStateOf(false) }
        // The offline dialog appears at most once per composition lifetime. After it is dismissed,
        // offlineDialogShown stays true even if the connection drops again, and it is reset only
        // when this state is recreated.
        if (!isOnline && !offlineDialogShown) {
            AlertDialog(
                onDismissRequest = { offlineDialogShown = true },
                confirmButton = {
                    TextButton(onClick = { offlineDialogShown = true }) {
                        Text(stringResource(com.example.riverpilot.R.string.offline_dismiss))
                    }
                },
                title = { Text(stringResource(com.example.riverpilot.R.string.offline_title)) },
                text = { Text(stringResource(com.example.riverpilot.R.string.offline_body)) },
                containerColor = Color(0xFF001832)
            )
        }

        // Onboarding: intro + primeiros passos
        if (!introSeen) {
            // Onboarding takes over the whole screen. The early return skips the license check and
            // the main content until the intro is seen, and the next check does the same until
            // onboarding is completed. The offline dialog above is still composed at this point.
            OnboardingIntroScreen(
                onSkip = { viewModel.setIntroSeen() },
                onStart = { viewModel.setIntroSeen() }
            )
            return
        }

        // This is reached only after the intro has been seen.
        if (!onboardingCompleted) {
            OnboardingScreen(
                viewModel = viewModel
            )
            return
        }

        // Ponto de decisao principal
        when {
            // Sem licenca -> tela de licenca
            licenseStatus == LicenseStatus.UNLICENSED && licenseInfo == null -> {
                LicenseScreen(
                    viewModel = viewModel,
                    onLicenseVerified = { }
                )
            }

            // Com licenca -> app completo
            else -> {
                // These states are collected only inside the licensed branch, so none of the
                // dialogs below are shown on the onboarding or license screens.
                val uiState by viewModel.uiState.collectAsState()
                val isFullscreen = uiState.isFullscreenMode()

                val bottomNavItems by viewModel.bottomNavItems.collectAsState()
                val orientationLock by viewModel.orientationLock.collectAsState()
                val pendingUpdate by viewModel.pendingUpdate.collectAsState()
                val downloadState by viewModel.downloadState.collectAsState()
                val downloadProgress by viewModel.downloadProgress.collectAsState()
                val showUpdateSuccess by viewModel.showUpdateSuccess.collectAsState()
                val installerIntent by viewModel.installerIntent.collectAsState()
                val uriHandler = LocalUriHandler.current

                // Keyed on installerIntent, so the effect restarts whenever a new intent arrives.
                // Clearing it after startActivity sets the state back to null, and the restarted
                // effect then does nothing, so the installer is launched once per intent rather
                // than on every recomposition.
                LaunchedEffect(installerIntent) {
                    installerIntent?.let {
                        startActivity(it)
                        viewModel.clearInstallerIntent()
                    }
                }

                LaunchedEffect(orientationLock) {
                    // Any value other than "PORTRAIT" or "LANDSCAPE", including null, releases the
                    // lock by setting the orientation to UNSPECIFIED.
                    requestedOrientation = when (orientationLock) {
                        "PORTRAIT" -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        "LANDSCAPE" -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }
                val unreadCounts by viewModel.unreadCounts.collectAsState()
                // The unread badge is the sum of all direct and group counts. For example, direct
                // {a=2, b=1} and groups {g=3} give 6. If both maps are empty, the total is 0.
                val totalUnread = unreadCounts.direct.values.sum() + unreadCounts.groups.values.sum()

                // Bottom Navigation
                val allOptionalItems = listOf(
                    Triple("battery", Icons.Default.Star, R.string.battery),
                    Triple("route-planner", Icons.Default.Create, R.string.route_planner),
                    Triple("kanal77", Icons.Default.Info, R.string.kanal16)
                )
                
                val navItem: List<Triple<String, androidx.compose.ui.graphics.vector.ImageVector, Int>> = buildList {
                    // The dashboard is always the first tab and is not affected by bottomNavItems.
                    // The optional items follow in the order of allOptionalItems, not the order of
                    // bottomNavItems.
                    add(Triple("dashboard", Icons.Default.Home, R.string.dashboard))
                    allOptionalItems.forEach { item ->
                        if (bottomNavItems.contains(item.first)) {
                            // An item listed in bottomNavItems is shown only if its module is also
                            // available. "kanal77" is gated by the MESSENGER module, "battery" by
                            // hasBattery(), and "route-planner" by ROUTE_PLANNING. Any other key
                            // is allowed through, so a new optional item must be added here to be
                            // gated.
                            val hasModule = when (item.first) {
                                "kanal77" -> viewModel.isModuleEnabled(AppModule.MESSENGER)
                                "battery" -> viewModel.hasBattery()
                                "route-planner" -> viewModel.isModuleEnabled(AppModule.ROUTE_PLANNING)
                                else -> true
                            }
                            if (hasModule) add(item)
                        }
                    }
                }

                // The update dialog and the success dialog are separate conditions, so both can be
                // composed at the same time if pendingUpdate is non-null and showUpdateSuccess is
                // true.
                pendingUpdate?.let { update ->
                    AlertDialog(
                        onDismissRequest = {
                            if (downloadState !is com.example.riverpilot.domain.model.DownloadState.Downloading) {
                                viewModel.dismissPendingUpdate()
                            }
                        },
                        confirmButton = {
                            when (val status = downloadState) {
                                is com.example.riverpilot.domain.model.DownloadState.Downloading -> {
                                    // This button stays visible during the download as a status
                                    // label, but its onClick does nothing.
                                    TextButton(
                                        modifier = androidx.compose.ui.Modifier.padding(end = 4.dp),
                                        colors = androidx.compose.material3.ButtonDefaults.textButtonColors(containerColor = Color.Transparent),
                                        onClick = { /* Botão desativado durante o download */ }
                                    ) {
                                        Text(
                                            text = stringResource(R.string.mcu_update_downloading),
                                            color = com.example.riverpilot.designsystem.tokens.RpColors.Functional.Gray1
                                        )
                                    }
                                }

                                is com.example.riverpilot.domain.model.DownloadState.Error -> {
                                    // On error, the confirm button retries with the same update.
                                    // Its label comes from mcu_update_release_notes, not from a
                                    // retry string.
                                    TextButton(
                                        modifier = androidx.compose.ui.Modifier.padding(end = 4.dp),
                                        colors = androidx.compose.material3.ButtonDefaults.textButtonColors(containerColor = Color.Transparent),
                                        onClick = { viewModel.startDownload(update) }
                                    ) {
                                        Text(stringResource(R.string.mcu_update_release_notes), color = com.example.riverpilot.designsystem.tokens.RpColors.Functional.Gray3)
                                    }
                                }
                                else -> {
                                    TextButton(
                                        modifier = androidx.compose.ui.Modifier.padding(end = 4.dp),
                                        colors = androidx.compose.material3.ButtonDefaults.textButtonColors(containerColor = Color.Transparent),
                                        onClick = { viewModel.startDownload(update) }
                                    ) {
                                        Text(stringResource(R.string.mcu_update_download), color = com.example.riverpilot.designsystem.tokens.RpColors.Functional.Gray3)
                                    }
                                }
                            }
                        },
                        dismissButton = {
                            TextButton(
                                modifier = androidx.compose.ui.Modifier.padding(end = 4.dp),
                                colors = androidx.compose.material3.ButtonDefaults.textButtonColors(containerColor = Color.Transparent),
                                enabled = downloadState !is com.example.riverpilot.domain.model.DownloadState.Downloading,
                                onClick = { viewModel.dismissPendingUpdate() }
                            ) {
                                Text(stringResource(R.string.mcu_update_later), color = com.example.riverpilot.designsystem.tokens.RpColors.Functional.Gray3)
                            }
                        },
                        title = {
                            val titleText = when (val status = downloadState) {
                                is com.example.riverpilot.domain.model.DownloadState.Downloading -> stringResource(R.string.mcu_update_downloading_title)
                                is com.example.riverpilot.domain.model.DownloadState.Error -> stringResource(R.string.mcu_update_error_title)
                                else -> stringResource(R.string.mcu_update_found_title)
                            }
                            Text(
                                text = titleText,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                color = com.example.riverpilot.designsystem.tokens.RpColors.Functional.White1
                            )
                        },
                        text = {
                            when (val status = downloadState) {
                                is com.example.riverpilot.domain.model.DownloadState.Downloading -> {
                                    androidx.compose.foundation.layout.Column {
                                        Text(
                                            // Mostra o progresso do download
                                            text = stringResource(R.string.mcu_update_downloading_text, update.versionName, downloadProgress?.toInt() ?: 0),
                                            fontSize = 15.sp,
                                            color = com.example.riverpilot.designsystem.tokens.RpColors.Functional.Gray1,
                                            lineHeight = 20.sp
                                        )
                                    }
                                }

                                is com.example.riverpilot.domain.model.DownloadState.Error -> {
                                    Text(
                                        text = stringResource(R.string.mcu_update_failed_text),
                                        fontSize = 15.sp,
                                        color = com.example.riverpilot.designsystem.tokens.RpColors.Functional.Gray1,
                                        lineHeight = 20.sp
                                    )
                                }

                                else -> {
                                    Text(
                                        text = stringResource(R.string.mcu_update_available_text, update.versionName, update.changelog),
                                        fontSize = 15.sp,
                                        color = com.example.riverpilot.designsystem.tokens.RpColors.Functional.Gray1,
                                        lineHeight = 20.sp
                                    )
                                }
                            }
                        },
                        containerColor = Color(0xFF002A55)
                    )
                }

                // Dialogo de sucesso da atualizacao
                if (showUpdateSuccess) {
                    AlertDialog(
                        onDismissRequest = { viewModel.dismissUpdateSuccess() },
                        confirmButton = {
                            TextButton(
                                modifier = androidx.compose.ui.Modifier.padding(end = 4.dp),
                                colors = androidx.compose.material3.ButtonDefaults.textButtonColors(containerColor = Color.Transparent),
                                onClick = { viewModel.dismissUpdateSuccess() }
                            ) {
                                Text(stringResource(R.string.ok), color = com.example.riverpilot.designsystem.tokens.RpColors.Functional.Gray3)
                            }
                        },
                        title = {
                            // Tamanho e peso (18sp bold)
                            Text(
                                text = stringResource(R.string.mcu_update_success_title),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                color = com.example.riverpilot.designsystem.tokens.RpColors.Functional.White1
                            )
                        },
                        text = {
                            Text(
                                text = stringResource(R.string.mcu_update_success_desc),
                                fontSize = 15.sp,
                                lineHeight = 20.sp,
                                color = com.example.riverpilot.designsystem.tokens.RpColors.Functional.Gray1
                            )
                        },
                        containerColor = Color(0xFF002A55)
                    )
                }

                // Aplica o tema do app.
                val themeMode = themeModeState.value
                // The theme mode and config are read from State objects passed in by the caller,
                // so changing them recomposes this branch and the theme is reapplied.
                val themeConfig = themeConfigState.value

                // Conteudo com o tema aplicado.
                RpTheme(
                    mode = themeMode,
                    config = themeConfig,
                    content = {
                        AppScaffold(
                            isFullscreen = isFullscreen,
                            navController = navController,
                            navItems = navItem,
                            totalUnread = totalUnread,
                            viewModel = viewModel
                        )
                    }
                )
            }
        }
    }
}
