package com.example.riverpilot

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.riverpilot.helpassistant.ui.HelpAssistantScreen
import com.example.riverpilot.helpassistant.ui.HelpAssistantViewModel
import com.example.riverpilot.messenger.ui.Kanal77Screen
import com.example.riverpilot.ui.AppViewModel
import com.example.riverpilot.ui.SettingsScreen

class MainActivity : ComponentActivity() {

    // Ekran s postavkama
    @Composable
    private fun SettingsDestination(
        viewModel: AppViewModel,
        navController: NavHostController,
        backStackEntry: NavBackStackEntry
    ) {
        // Each route string must match a destination registered in the navigation graph, or
        // navigate throws IllegalArgumentException. The SOS action opens "privatni-kanal", and
        // group config shares "kanal77-groups" with the Kanal 77 screen.
        SettingsScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onOpenStats = { navController.navigate("statistics") },
            onOpenBatteryHistory = { navController.navigate("battery-history") },
            onOpenBatteryMonitor = { navController.navigate("battery") },
            onOpenRoutePlanner = { navController.navigate("route-planner") },
            onOpenSos = { navController.navigate("privatni-kanal") },
            onOpenKanal77GroupConfig = { navController.navigate("kanal77-groups") },
            onOpenKanal77Chat = { navController.navigate("kanal77") }
        )
    }

    // Ekran za pomoć
    @Composable
    private fun HelpAssistantDestination(
        viewModel: AppViewModel,
        navController: NavHostController,
        backStackEntry: NavBackStackEntry
    ) {
        val helpVM: HelpAssistantViewModel = viewModel.helpVM
        // The start and finish callbacks come in pairs: if a start is not followed by a finish,
        // the voice assistant stays paused.
        HelpAssistantScreen(
            viewModel = helpVM,
            onPauseVoiceAssistant = { viewModel.pauseVoiceAssistantForFeedback() },
            onResumeVoiceAssistant = { viewModel.resumeVoiceAssistantAfterFeedback() },
            onNavigateBack = { navController.popBackStack() }
        )
    }

    // Kanal 77 ekran
    @Composable
    private fun Kanal77Destination(
        viewModel: AppViewModel,
        navController: NavHostController,
        backStackEntry: NavBackStackEntry
    ) {
        // Display and group names are URI-encoded because a slash or space in them would split or
        // break the route path. userKey and groupId are inserted as they are, so each must already
        // be a single valid path segment.
        Kanal77Screen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onOpenDirectChat = { userKey, displayName ->
                navController.navigate("chat-direct/$userKey/${android.net.Uri.encode(displayName)}")
            },
            onOpenGroupConfig = {
                navController.navigate("kanal77-groups")
            },
            onOpenCreateGroup = {
                navController.navigate("kanal77-create-group")
            },
            onOpenGroupChat = { groupId, groupName ->
                navController.navigate("kanal77-group-chat/$groupId/${android.net.Uri.encode(groupName)}")
            },
            onOpenGroupDetail = { groupId ->
                navController.navigate("kanal77-group/$groupId")
            }
        )
    }

}
