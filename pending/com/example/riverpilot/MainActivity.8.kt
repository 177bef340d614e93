package com.example.riverpilot

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.riverpilot.messenger.ui.ChatScreen
import com.example.riverpilot.messenger.ui.ChatType
import com.example.riverpilot.messenger.ui.KontaktSearchScreen
import com.example.riverpilot.messenger.ui.MojaKanal77Screen
import com.example.riverpilot.messenger.ui.MojiKontaktiScreen
import com.example.riverpilot.messenger.ui.PrivatniKanalScreen
import com.example.riverpilot.ui.AppViewModel

class MainActivity : ComponentActivity() {
    /**
     * Each helper builds a route string that must match a destination pattern registered on the
     * same controller.
     */
    private fun openKontakti(navController: NavHostController) = navController.navigate("kontakti")
    private fun openKanal77Create(navController: NavHostController) = navController.navigate("kanal77-create")
    private fun openGroupChat(navController: NavHostController, gid: String, name: String) =
        navController.navigate("chat-group/$gid/${Uri.encode(name)}")
    private fun showKanal77Info(navController: NavHostController, gid: String) =
        navController.navigate("kanal77-info/$gid")
    private fun openHelp(navController: NavHostController) = navController.navigate("help")

    /**
     * Every back callback pops one entry, returning to whichever screen opened this one.
     */
    @Composable private fun privatniKanal(viewModel: AppViewModel, navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The contact name is encoded for the same reason; the key is placed in the route as is.
        PrivatniKanalScreen(viewModel, { navController.popBackStack() }, { k, n -> navController.navigate("chat-direct/$k/${Uri.encode(n)}") }, { navController.navigate("kontakti") }, { navController.navigate("help") })
    }

    @Composable private fun mojiKontakti(viewModel: AppViewModel, navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MojiKontaktiScreen(viewModel, { navController.popBackStack() }, { navController.navigate("kontakt-search") }, { k, n -> navController.navigate("chat-direct/$k/${Uri.encode(n)}") })
    }

    @Composable private fun kontaktSearch(viewModel: AppViewModel, navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        KontaktSearchScreen(viewModel, { navController.popBackStack() })
    }

    @Composable private fun chatScreen(viewModel: AppViewModel, navController: NavHostController, scope: AnimatedContentScope, back: NavBackStackEntry) {
        // A missing argument becomes an empty string, so ChatScreen is always given a non-null key
        // and name.
        val key = back.arguments?.getString("key") ?: ""
        val name = back.arguments?.getString("name") ?: ""
        // This destination always opens a direct chat; the type is not read from the route.
        val type = ChatType.DIRECT
        ChatScreen(viewModel, type, key, name, onBack = { navController.popBackStack() })
    }

    @Composable private fun mojaKanal77(viewModel: AppViewModel, navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MojaKanal77Screen(viewModel, { navController.popBackStack() }, { openKanal77Action(navController) }, { gid, n -> openChatGroup(navController, gid, n) }, { gid -> showKanal77InfoMenu(navController, gid) })
    }

}
