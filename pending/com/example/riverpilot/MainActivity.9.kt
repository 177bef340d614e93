package com.example.riverpilot

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.riverpilot.messenger.ui.ChatScreen
import com.example.riverpilot.messenger.ui.ChatType
import com.example.riverpilot.messenger.ui.Kanal77CreateScreen
import com.example.riverpilot.messenger.ui.Kanal77InfoScreen
import com.example.riverpilot.riverinfo.ui.RiNearbyScreen
import com.example.riverpilot.riverinfo.ui.RiReportScreen
import com.example.riverpilot.ui.AppViewModel
import com.example.riverpilot.ui.BatteryHistoryScreen

class MainActivity : ComponentActivity() {
    // ── Kanal 77 navigation ───────────────────────────────────────────────────

    private fun navigateToKanal77Create(navController: NavHostController) {
        navController.navigate("kanal77-create")
    }

    private fun navigateToChatGroup(navController: NavHostController, gid: String, name: String) {
        // The name is URI-encoded because it becomes a path segment; a "/" or "?" in it would
        // otherwise split the route or start a query. The gid is inserted raw, so it must not
        // contain such characters.
        navController.navigate("chat-group/$gid/${Uri.encode(name)}")
    }

    private fun navigateToKanal77Info(navController: NavHostController, gid: String) {
        navController.navigate("kanal77-info/$gid")
    }

    // ── AnimatedContent destinations ──────────────────────────────────────────

    @Composable
    private fun kanal77CreateDestination(
        vm: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        Kanal77CreateScreen(
            vm = vm,
            onBack = { navController.popBackStack() },
            onCreated = {
                navController.navigate("kanal77-groups") {
                    // Popping up to and including any existing "kanal77-groups" entry before
                    // navigating leaves a single groups screen on top, with the create screen gone
                    // from the back stack, so Back does not return to the create form.
                    popUpTo("kanal77-groups") { inclusive = true }
                }
            }
        )
    }

    @Composable
    private fun kanal77InfoDestination(
        vm: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        back: NavBackStackEntry
    ) {
        // A missing groupId argument becomes an empty string rather than null, so the info screen
        // always receives a non-null id.
        val gid = back.arguments?.getString("groupId") ?: ""
        Kanal77InfoScreen(
            vm = vm,
            groupId = gid,
            onBack = { navController.popBackStack() },
            onLeft = {
                // Pops the info screen and the screen below it
                navController.popBackStack()
                navController.popBackStack()
            }
        )
    }

    @Composable
    private fun chatGroupDestination(
        vm: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        back: NavBackStackEntry
    ) {
        val gid = back.arguments?.getString("groupId") ?: ""
        // The navigation library hands the argument back decoded, so the name arrives as the
        // original text rather than the encoded form used in the route.
        val name = back.arguments?.getString("name") ?: ""
        ChatScreen(vm = vm, chatType = ChatType.GROUP, groupId = gid, groupName = name,
            onBack = { navController.popBackStack() })
    }

    @Composable
    private fun batteryHistoryDestination(
        vm: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        BatteryHistoryScreen(vm = vm, onBack = { navController.popBackStack() })
    }



    @Composable
    private fun riNearbyDestination(
        vm: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        RiNearbyScreen(
            vm = vm,
            onBack = { navController.popBackStack() },
            onNavigateCreateRi = { navController.navigate("ri-report") }
        )
    }

    @Composable
    private fun riReportDestination(
        vm: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        RiReportScreen(
            vm = vm,
            onBack = { navController.popBackStack() }
        )
    }
}
