package com.example.riverpilot

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.hierarchy
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.ui.AppViewModel

class MainActivity : ComponentActivity() {

    companion object {

        @Composable
        private fun UpdateDownloadButton(
            viewModel: AppViewModel,
            downloadState: androidx.compose.runtime.State<com.example.riverpilot.data.UpdateDownloadState>,
        ) {
            // Only IDLE and DOWNLOADING show a button; every other state shows nothing here.
            when (downloadState.value) {
                com.example.riverpilot.data.UpdateDownloadState.IDLE -> TextButton(
                    onClick = { viewModel.dismissUpdate() }
                ) { Text("나중에") }
                // While downloading, the button dismisses only the prompt, and its label says the
                // download goes on in the background.
                com.example.riverpilot.data.UpdateDownloadState.DOWNLOADING -> TextButton(
                    onClick = { viewModel.dismissUpdate() }
                ) { Text("백그라운드에서 다운로드 중…") }
                else -> { }
            }
        }

        @Composable
        private fun UpdateSuccessButton(viewModel: AppViewModel) {
            TextButton(onClick = { viewModel.dismissUpdateSuccess() }) {
                Text("확인")
            }
        }

        @Composable
        private fun MainScaffold(
            isFullscreen: Boolean,
            navController: NavHostController,
            barItems: List<Triple<String, ImageVector, Int>>,
            totalUnread: Int,
            viewModel: AppViewModel,
        ) {
            Scaffold(
                bottomBar = {
                    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
                    val barVisible = !isFullscreen && !imeVisible
                    // 키보드가 올라오거나 전체 화면일 때 하단 바를 아래로 밀어 숨김
                    androidx.compose.animation.AnimatedVisibility(
                        visible = barVisible,
                        enter = androidx.compose.animation.slideInVertically(initialOffsetY = { it }),
                        exit = androidx.compose.animation.slideOutVertically(targetOffsetY = { it })
                    ) {
                        NavigationBar(containerColor = RpTheme.colors.navSurface) {
                            val navBackStackEntry by navController.currentBackStackEntryAsState()
                            val currentDest = navBackStackEntry?.destination
                            // Each triple is route, icon and label resource id; the route also
                            // picks which item gets the unread count badge.
                            barItems.forEach { (route, icon, labelRes) ->
                                val selected = currentDest?.hierarchy?.any { it.route == route } == true
                                NavigationBarItem(
                                    selected = selected,
                                    onClick  = { navigateTo(navController, route) },
                                    icon = { NavItemIcon(route, icon, totalUnread, selected) },
                                    label = { NavItemLabel(labelRes) },
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor   = RpTheme.colors.navSelected,
                                        selectedTextColor   = RpTheme.colors.navSelected,
                                        indicatorColor      = RpTheme.colors.navSelected.copy(alpha = 0.16f),
                                        unselectedIconColor = RpTheme.colors.navItem,
                                        unselectedTextColor = RpTheme.colors.navItem,
                                    )
                                )
                            }
                        }
                    }
                },
                content = { innerPadding ->
                    MainContent(navController, viewModel, innerPadding)
                }
            )
        }
    }
}
