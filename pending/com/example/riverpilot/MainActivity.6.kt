package com.example.riverpilot

import androidx.activity.ComponentActivity
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.example.riverpilot.ui.AppViewModel
import com.example.riverpilot.ui.BatteryScreen
import com.example.riverpilot.ui.DashboardScreen
import com.example.riverpilot.ui.RoutePlannerScreen
import com.example.riverpilot.ui.StatisticsScreen

/**
 * One AppViewModel instance is passed to every destination, so all screens share its state.
 */
class MainActivity : ComponentActivity() {

    // Registers every screen of the app on the navigation graph.
    fun NavGraphBuilder.addAppDestinations(
        viewModel: AppViewModel,
        navController: NavHostController
    ) {
        composable("dashboard") {
            // remember keyed on navController keeps the same lambda across recompositions, so
            // DashboardScreen is not handed a new callback each time; a new controller yields a
            // new lambda.
            val openNearby = remember(navController) {
                { navController.navigate("ri-nearby") }
            }
            val openSettings = remember(navController) {
                { navController.navigate("settings") }
            }
            val openHelp = remember(navController) {
                { navController.navigate("help") }
            }
            DashboardScreen(
                viewModel = viewModel,
                onNearbyClick = openNearby,
                onSettingsClick = openSettings,
                onHelpClick = openHelp,
            )
        }
        composable("battery") {
            BatteryScreen(viewModel = viewModel)
        }
        composable("statistics") {
            // The lambda returns popBackStack's Boolean, which is false when there is nothing left
            // to pop.
            StatisticsScreen(viewModel = viewModel, onBackClick = remember(navController) { { navController.popBackStack() } })
        }
        composable("route-planner") {
            RoutePlannerScreen(viewModel = viewModel, onBackClick = remember(navController) { { navController.popBackStack() } })
        }
        composable("settings") {
            // this is the composable's AnimatedContentScope and it is the NavBackStackEntry, which
            // carries this destination's arguments and lifecycle.
            SettingsDestination(viewModel, navController, this, it)
        }
        composable("help") {
            HelpAssistantDestination(viewModel, navController, it)
        }
        composable("kanal77") {
            Kanal77Destination(viewModel, navController, this, it)
        }
        composable("privatni-kanal") {
            PrivateChannelDestination(viewModel, navController, this, it)
        }
        composable("kontakti") {
            ContactsDestination(viewModel, navController, this, it)
        }
        composable("kontakt-search") {
            ContactSearchDestination(viewModel, navController, this, it)
        }
        // Callers must fill both path segments; a value containing a slash splits into extra
        // segments and no longer matches this route.
        composable("chat-direct/{key}/{name}") {
            ChatDirectDestination(viewModel, navController, this, it)
        }
        composable("kanal77-groups") {
            Kanal77GroupsDestination(viewModel, navController, this, it)
        }
        composable("kanal77-create") {
            Kanal77CreateDestination(viewModel, navController, this, it)
        }
        composable("kanal77-info/{groupId}") {
            Kanal77InfoDestination(viewModel, navController, this, it)
        }
        composable("chat-group/{groupId}/{name}") {
            ChatGroupDestination(viewModel, navController, this, it)
        }
        composable("battery-history") {
            BatteryHistoryDestination(viewModel, navController, this, it)
        }
        composable("ri-nearby") {
            RiNearbyDestination(viewModel, navController, this, it)
        }
        composable("ri-report") {
            RiReportDestination(viewModel, navController, this, it)
        }
    }

}
