/*
 * Lists the saved routes from the view model's state, newest first, each with buttons that hand
 * the route to the view model to load or delete. An import button opens the system document
 * picker. The chosen file goes to importRoute, and a false result shows a refusal message until a
 * later import succeeds.
 */
package com.example.riverpilot.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.example.riverpilot.R
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.navigation.data.SavedRoute

/** The saved routes, each to load onto the map or delete, and the import of a GPX, KML or CSV file. */
@Composable
fun RoutePlannerScreen(viewModel: AppViewModel, onBackClick: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    // Held with plain remember, so the refusal message is lost if the screen leaves composition or
    // the activity is recreated.
    var refused by remember { mutableStateOf(false) }
    // A cancelled picker gives a null uri and leaves refused as it was; any chosen file sets it to
    // the inverse of importRoute's result.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) refused = !viewModel.importRoute(uri)
    }

    BackScaffold(title = { Text(stringResource(R.string.route_planner), color = RpTheme.colors.textPrimary) }, onBackClick = onBackClick) {
        Button(
            onClick = { picker.launch(arrayOf("*/*")) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = RpTheme.colors.accent, contentColor = RpTheme.colors.onAccent)
        ) { Text(stringResource(R.string.import_route_label), fontWeight = FontWeight.Bold) }
        if (refused) {
            Text("Datoteka nema tačaka rute, ništa nije sačuvano", color = RpTheme.colors.critical, style = RpTheme.type.body)
        }
        // The empty state shows above the list, which then has no items.
        if (state.savedRoutes.isEmpty()) {
            RpEmptyState("Nema sačuvanih ruta")
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)) {
            // Sorted on each recomposition; sortedByDescending is stable, so routes with equal
            // timestamps keep their order from the state.
            items(state.savedRoutes.sortedByDescending { it.createdTimestamp }) { route ->
                RouteCard(route, onLoad = { viewModel.loadRoute(route) }, onDelete = { viewModel.deleteRoute(route) })
            }
        }
    }
}

/**
 * One row per route: the name and waypoint count take the free width, and the two buttons keep
 * their own width.
 */
@Composable
private fun RouteCard(route: SavedRoute, onLoad: () -> Unit, onDelete: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = RpTheme.colors.surface)) {
        Row(
            modifier = Modifier.padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(route.name, color = RpTheme.colors.accent, style = RpTheme.type.label.copy(fontWeight = FontWeight.Bold))
                Text("${route.waypoints.size} tačaka", color = RpTheme.colors.textSecondary, style = RpTheme.type.caption)
            }
            TextButton(onClick = onLoad) { Text("Učitaj na kartu", color = RpTheme.colors.info) }
            TextButton(onClick = onDelete) { Text("Obriši", color = RpTheme.colors.critical) }
        }
    }
}
