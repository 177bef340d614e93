package com.example.riverpilot

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.ui.AppViewModel

class MainActivity : ComponentActivity() {

    // Bottom-bar navigation: pop back to the start destination, keeping and restoring the saved state.
    private fun navigateTo(navController: NavHostController, route: String) {
        navController.navigate(route) {
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    @Composable
    private fun NavItemContent(
        route: String,
        icon: ImageVector,
        totalUnread: Int,
        isSelected: Boolean,
    ) {
        if (route == "kanal77") {
            BadgedBox(badge = {
                if (totalUnread > 0) {
                    Badge { Text(if (totalUnread > 9) "9+" else totalUnread.toString()) }
                }
            }) {
                Text(
                    text = "📻",
                    color = if (isSelected) RpTheme.colors.navSelected else RpTheme.colors.navItem,
                    fontSize = 20.sp,
                )
            }
        } else {
            Icon(icon, contentDescription = null)
        }
    }

    @Composable
    private fun NavItemLabel(labelRes: Int) {
        Text(stringResource(labelRes), style = RpTheme.type.caption)
    }

    @Composable
    private fun AppNavHost(
        navController: NavHostController,
        viewModel: AppViewModel,
        innerPadding: PaddingValues,
    ) {

        NavHost(
            navController = navController,
            startDestination = "dashboard",
            modifier = Modifier.padding(innerPadding),
        ) {
            composable("dashboard") {
                DashboardScreen(
                    viewModel = viewModel,
                    onEnterPin = { navController.navigate("pin/$it") },
                    onSetupPin = { navController.navigate("setup_pin/$it") }
                )
            }
            composable("kanal77") {
                Kanal77Screen(viewModel = viewModel)
            }
            composable("account_management") {
                AccountManagementScreen(viewModel = viewModel)
            }
            composable(
                "pin/{longId}",
                arguments = listOf(navArgument("longId") { type = NavType.LongType })
            ) { backStack ->
                PinEntryScreen(
                    boatLongId = backStack.arguments?.getLong("longId") ?: return@composable,
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }
            composable(
                "setup_pin/{longId}",
                arguments = listOf(navArgument("longId") { type = NavType.LongType })
            ) { backStack ->
                PinSetupScreen(
                    boatLongId = backStack.arguments?.getLong("longId") ?: return@composable,
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() }
                )
            }
        }
    }
}
