/*
 * Builds the dashboard from one osmdroid MapView that is kept across recompositions, plus Compose
 * panels and dialogs drawn over it. View-model flows are collected as Compose state. The
 * AndroidView update block turns that state into a freshly ordered overlay list, and the panels
 * read the same state. User actions go back as view-model or repository calls. Latitude 0.0 stands
 * for "no fix" throughout: it gates reloading reports, recentering, following and adding
 * favourites. Keyed effects react to counters and submit results. iencOverlays turns GeoJSON chart
 * sectors into map overlays, and the small accessors at the end read and write the screen's state
 * holders.
 */
package com.example.riverpilot.ui

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.example.riverpilot.R
import com.example.riverpilot.data.DashboardState
import com.example.riverpilot.data.MapSource
import com.example.riverpilot.data.VesselType
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.navigation.data.CevniDrawables
import com.example.riverpilot.navigation.data.FavoriteLocation
import com.example.riverpilot.navigation.data.IencSector
import com.example.riverpilot.navigation.data.NavigationMode
import com.example.riverpilot.riverinfo.data.RiReport
import com.example.riverpilot.voiceassistant.ui.VoiceAssistantState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay

/**
 * The start screen: the map with the boat, its track, the loaded route, the river infrastructure,
 * the chart layers and the river-info reports; the readouts panel; the voyage, sonar, route,
 * favourite, full-screen and quick-report actions.
 */
@Composable
fun DashboardScreen(
    viewModel: AppViewModel,
    onNearbyClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onHelpClick: () -> Unit,
) {
    val c = RpTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by viewModel.uiState.collectAsState()
    val country by viewModel.country.collectAsState()
    val enabledLayers by viewModel.repository.iencEnabledLayersFlow.collectAsState(initial = emptySet())
    val layersByCountry by viewModel.repository.allowedLayersByCountryFlow.collectAsState(initial = emptyMap())
    val iencOn by viewModel.iencVM.enabled.collectAsState()
    val sectors by viewModel.iencVM.loadedSectors.collectAsState()
    val nearbyReports by viewModel.nearbyReports.collectAsState()
    val reportTypes by viewModel.riReportTypes.collectAsState()
    val voiceState by viewModel.voiceAssistant.state.collectAsState()
    val transcript by viewModel.voiceAssistant.lastTranscript.collectAsState()
    val answer by viewModel.voiceAssistant.lastResponse.collectAsState()
    // The name _isSpeaking is used as it stands; it drives the voice-report button's label in
    // ReadoutsPanel.
    val reportSpeaking by viewModel._isSpeaking.collectAsState()
    // These two are kept as State objects rather than delegated values, because the effect helpers
    // below take the holder itself.
    val riSubmitState = viewModel.riSubmitState.collectAsState()
    val confirmResult = viewModel.riConfirmResult.collectAsState()
    // Also kept as holders rather than `by` delegates, so they can be passed to helpers and to the
    // accessor functions at the end of the file.
    val pendingReportLabel = remember { mutableStateOf<String?>(null) }
    val quickReportConfirm = remember { mutableStateOf<String?>(null) }
    val selectedRiReport = remember { mutableStateOf<RiReport?>(null) }
    var tapped by remember { mutableStateOf<String?>(null) }
    var showReportTypes by remember { mutableStateOf(false) }
    var showFavorites by remember { mutableStateOf(false) }
    var showRiverData by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the user's enabled layers and the layers allowed for
    // the current country code; the result keys the chart rebuild and is also given to the
    // infrastructure overlay.
    val layers = viewModel.effectiveIencLayers(enabledLayers, AllowedLayersForCountry()(layersByCountry, country.code))

    // The key is a Boolean, so the effect runs on first composition and again only when the
    // position moves between zero and non-zero: at 0.0 the key is false, the first fix at 45.25
    // makes it true, and later fixes leave it true with no reload.
    LaunchedEffect(state.latitude != 0.0) { viewModel.loadNearbyReports() }
    // Runs whenever the submit state changes. Null and "sending" are left in place, so only a
    // finished result is cleared after the confirmation text has been prepared from it.
    LaunchedEffect(riSubmitState.value) {
        showQuickReportConfirm(riSubmitState, pendingReportLabel, quickReportConfirm)
        if (riSubmitState.value != null && riSubmitState.value != "sending") viewModel.clearRiSubmitState()
    }
    // Restarts on each new confirmation text, so a newer text replaces the running effect for the
    // older one.
    LaunchedEffect(quickReportConfirm.value) { resetQuickReportConfirm(quickReportConfirm) }
    // Runs each time the confirm or deny result changes and may change the selected report through
    // its holder.
    LaunchedEffect(confirmResult.value) { clearSelectedOnConfirm(confirmResult, selectedRiReport) }
    // The effect enters composition with fullscreen mode and leaves with it, so it runs once per
    // entry and disposes when the mode turns off.
    if (state.isFullscreenMode) {
        DisposableEffect(Unit) {
            (context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, it.decorView).hide(WindowInsetsCompat.Type.systemBars()) }
            // DisposableEffect must end with an onDispose result; this call supplies it, so
            // whatever it returns runs when fullscreen ends. If the context is not an Activity,
            // nothing is hidden.
            FullscreenRestoreEffect(context, viewModel)
        }
    }

    // The MapView is created once and reused by AndroidView; every scroll or zoom reports the new
    // bounding box and zoom level to the IENC view model so it can load the matching sectors.
    val map = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(14.0)
            addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent): Boolean { viewModel.iencVM.onBboxChanged(boundingBox, zoomLevelDouble); return false }
                override fun onZoom(event: ZoomEvent): Boolean { viewModel.iencVM.onBboxChanged(boundingBox, zoomLevelDouble); return false }
            })
        }
    }
    // A transparent loading background keeps the base map visible under seamark tiles that have
    // not loaded yet.
    val seaMarks = remember { TilesOverlay(MapTileProviderBasic(context, TileSourceFactory.OPEN_SEAMAP), context).apply { loadingBackgroundColor = android.graphics.Color.TRANSPARENT } }
    val infra = remember {
        InfraOverlay(context).apply {
            // The tap callbacks only set the text shown by the dismissible panel further down; a
            // bridge width of 120.6 m shows as "širina 120 m", because toInt truncates.
            onBridgeTap = { tapped = "🌉 ${it.name} · ${it.river}" + (it.widthM?.let { w -> " · širina ${w.toInt()} m" } ?: "") }
            // A clearance without a value shows "?" instead of a height.
            onClearanceTap = { tapped = "↕ ${it.name} · " + (it.clearanceM?.let { m -> "%.1f m".format(m) } ?: "?") }
            onGaugeTap = { tapped = "📏 ${it.name} (${it.river}) · ${it.level} cm · ${it.trend}" }
        }
    }
    // Any drag on the map stops GPS following; returning false leaves the event to the map so it
    // still pans.
    val follow = remember { object : Overlay() {
        override fun onTouchEvent(event: MotionEvent, mapView: MapView): Boolean {
            if (event.action == MotionEvent.ACTION_MOVE) viewModel.stopFollowingGps()
            return false
        }
    } }
    // The boat's icon and the chart layers are built when what they show changes, not at each fix.
    val boatIcon = remember(state.vesselType, state.vesselSize, state.contrastColor) {
        // This when has no else branch, so it must cover every vessel type for the code to
        // compile.
        val vessel = when (state.vesselType) {
            VesselType.SMALL_BOAT -> R.drawable.ic_vessel_small_boat
            VesselType.MEDIUM_BOAT -> R.drawable.ic_vessel_medium_boat
            VesselType.SMALL_YACHT -> R.drawable.ic_vessel_small_yacht
        }
        // The configured size is scaled by screen density into pixels; a size of 32 at density
        // 2.75 gives 88 px for both sides of the bitmap.
        val px = (state.vesselSize.dp * context.resources.displayMetrics.density).toInt()
        BitmapDrawable(context.resources, context.getDrawable(vessel)!!.toBitmap(px, px)).apply { setTint(state.contrastColor.argbColor) }
    }
    // Wrapping all chart features in one folder lets the update block add or drop the whole chart
    // with a single overlay.
    val chart = remember(sectors, layers) { FolderOverlay().apply { iencOverlays(context, map, sectors, layers).forEach(::add) } }
    // Centre anchoring puts the icon's middle on the fix so it rotates about that point; isFlat
    // makes the marker turn with the map.
    val boat = remember { Marker(map).apply { setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER); isFlat = true } }

    // recenterTrigger is a counter, so each request changes the key; 0 is the starting value and
    // is skipped, as is a request made before the first fix.
    LaunchedEffect(state.recenterTrigger) {
        if (state.recenterTrigger > 0 && state.latitude != 0.0) map.controller.animateTo(GeoPoint(state.latitude, state.longitude))
    }
    // A route needs at least two points to span a box; increaseByScale(1.2f) pads the box so the
    // end waypoints are not drawn on the screen edge.
    LaunchedEffect(state.fitTrigger) {
        val points = state.waypoints.map { GeoPoint(it.latitude, it.longitude) }
        if (state.fitTrigger > 0 && points.size > 1) map.zoomToBoundingBox(BoundingBox.fromGeoPoints(points).increaseByScale(1.2f), false)
    }

    Box(Modifier.fillMaxSize().background(c.background)) {
        // The update block reruns whenever a state it reads changes. It clears the overlay list
        // and adds the layers back in draw order, each later one on top: sea marks, chart,
        // infrastructure, route, track, chart markers, reports, boat, and the touch overlay.
        AndroidView(factory = { map }, modifier = Modifier.fillMaxSize()) { mapView ->
            val position = GeoPoint(state.latitude, state.longitude)
            boat.icon = boatIcon
            boat.position = position
            boat.rotation = -state.bearing
            infra.bridges = state.hydrometeoState.riverBridges
            infra.clearances = state.hydrometeoState.riverClearances
            infra.gauges = state.hydrometeoState.waterLevelStations
            infra.ais = state.hydrometeoState.aisVessels
            infra.enabledLayers = layers
            // Clearing first keeps overlays from piling up. The route, the track and the feature
            // and report markers are new objects on each pass, while sea marks, chart,
            // infrastructure, boat and follow are reused.
            mapView.overlays.clear()
            if (state.mapSource == MapSource.OSM_OPENSEAMAP) mapView.overlays += seaMarks
            if (iencOn) mapView.overlays += chart
            mapView.overlays += infra
            // The loaded route is drawn in magenta, and the voyage track in the contrast colour
            // also used for the boat icon.
            mapView.overlays += Polyline(mapView).apply { setPoints(state.waypoints.map { GeoPoint(it.latitude, it.longitude) }); outlinePaint.color = android.graphics.Color.MAGENTA }
            mapView.overlays += Polyline(mapView).apply { setPoints(viewModel.voyageTrack().map { GeoPoint(it.latitude, it.longitude) }); outlinePaint.color = state.contrastColor.argbColor }
            // Only features marked valid get a marker, titled with icon, type label and name.
            state.hydrometeoState.iencFeatures.filter { it.isValid }.forEach { f ->
                mapView.overlays += Marker(mapView).apply { this.position = GeoPoint(f.lat, f.lon); title = "${f.markerIcon()} ${f.typeLabel()}: ${f.name}" }
            }
            nearbyReports.forEach { report ->
                mapView.overlays += Marker(mapView).apply {
                    this.position = GeoPoint(report.lat, report.lng)
                    // A tap selects the report for the panel below; returning true marks the tap
                    // as handled.
                    setOnMarkerClickListener { _, _ -> selectedRiReport.value = report; true }
                }
            }
            mapView.overlays += boat
            mapView.overlays += follow
            // North-up gives orientation 0; otherwise the map turns by the negated bearing, so a
            // bearing of 90 gives -90.
            mapView.mapOrientation = if (state.isMapNorthUp) 0f else -state.bearing
            // While following, every update recentres on the boat, which is why choosing a
            // favourite stops following first.
            if (state.isFollowingGps && state.latitude != 0.0) mapView.controller.setCenter(position)
            mapView.invalidate()
        }

        // In fullscreen mode only the exit button is drawn over the map.
        if (state.isFullscreenMode) {
            MapButton("⛶", Modifier.align(Alignment.TopEnd).padding(12.dp)) { viewModel.exitFullscreen() }
        } else {
            Column(Modifier.align(Alignment.TopStart).fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    MapButton("⚙") { onSettingsClick() }
                    MapButton("?") { onHelpClick() }
                    MapButton("📍") { onNearbyClick() }
                    MapButton("⛶") { viewModel.toggleFullscreen() }
                    MapButton("◎") { viewModel.recenterMap() }
                    MapButton(if (state.isMapNorthUp) "N↑" else "⬆") { viewModel.toggleMapNorthUp() }
                    MapButton(if (iencOn) "IENC ✓" else "IENC") { viewModel.iencVM.toggleEnabled() }
                    MapButton("★") { showFavorites = true }
                }
                ReadoutsPanel(state, reportSpeaking, viewModel::speakReport)
                // The voice panel is hidden only when the assistant is DISABLED; any other state
                // shows its enum name with the last transcript and answer when they are not blank.
                if (voiceState != VoiceAssistantState.DISABLED) {
                    Panel {
                        Text("🎙 ${voiceState.name}", color = c.accent)
                        if (transcript.isNotBlank()) Text("„$transcript“", color = c.textSecondary)
                        if (answer.isNotBlank()) Text(answer, color = c.textPrimary)
                    }
                }
                // The tapped infrastructure text stays until the panel itself is clicked.
                tapped?.let { Panel(Modifier.clickable { tapped = null }) { Text(it, color = c.textPrimary) } }
                quickReportConfirm.value?.let { Panel { Text(it, color = c.textPrimary) } }
                selectedRiReport.value?.let { report ->
                    val type = reportTypes.find { it.id == report.typeId }
                    Panel {
                        Text("${type?.icon ?: "⚠️"} ${type?.labelSr ?: report.typeId}", color = c.textPrimary, fontWeight = FontWeight.Bold)
                        if (report.description.isNotBlank()) Text(report.description, color = c.textSecondary)
                        Row {
                            // Confirm and deny send the report id with the literal action strings
                            // "confirm" and "deny"; the counts shown are the report's current
                            // tallies.
                            TextButton(onClick = { viewModel.confirmRiReport(report.id, "confirm") }) { Text("✓ Potvrdi  ${report.confirmedCount}") }
                            TextButton(onClick = { viewModel.confirmRiReport(report.id, "deny") }) { Text("✗ Nema  ${report.deniedCount}") }
                            TextButton(onClick = { selectedRiReport.value = null }) { Text("Zatvori") }
                        }
                    }
                }
                // Toggled by the weather button in the bottom row.
                if (showRiverData) RiverDataPanel(state)
            }

            Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button(onClick = { if (state.isTracking) viewModel.stopVoyage() else viewModel.startVoyage() }) {
                        Text(if (state.isTracking) "■ Završi plovidbu" else "▶ Započni plovidbu")
                    }
                    Button(onClick = { if (state.isSonarEnabled) viewModel.stopSonar() else viewModel.startSonar() }) {
                        Text(stringResource(if (state.isSonarEnabled) R.string.sonar_stop else R.string.sonar_start_sonar))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box {
                        Button(onClick = { showReportTypes = true }) { Text("⚠️ Prijavi") }
                        DropdownMenu(expanded = showReportTypes, onDismissRequest = { showReportTypes = false }) {
                            // Choosing a type closes the menu, keeps its label for the later
                            // confirmation text, and submits at the current position with an empty
                            // description; a blank Serbian label falls back to the English one, so
                            // "" and "Debris" give "Debris".
                            reportTypes.forEach { type ->
                                DropdownMenuItem(text = { Text("${type.icon} ${type.labelSr.ifBlank { type.labelEn }}") }, onClick = {
                                    showReportTypes = false
                                    pendingReportLabel.value = type.labelSr.ifBlank { type.labelEn }
                                    viewModel.submitRiReport(type.id, state.latitude, state.longitude, "")
                                })
                            }
                        }
                    }
                    Button(onClick = { showRiverData = !showRiverData }) { Text(stringResource(R.string.weather_info)) }
                    // The route-stop button appears only while a route name is loaded.
                    if (state.loadedRouteName != null) Button(onClick = { viewModel.stopRoute() }) { Text("✕ Ruta") }
                }
            }
        }
    }

    // Closing the prompt by tapping outside or by the dismiss button stops the sonar; only confirm
    // starts it.
    if (state.showStartSonarPrompt) {
        AlertDialog(
            onDismissRequest = { viewModel.stopSonar() },
            title = { Text(stringResource(R.string.sonar_dialog_title)) },
            text = { Text(stringResource(R.string.sonar_dialog_body)) },
            confirmButton = { TextButton(onClick = { viewModel.startSonar() }) { Text(stringResource(R.string.sonar_dialog_confirm)) } },
            dismissButton = { TextButton(onClick = { viewModel.stopSonar() }) { Text(stringResource(R.string.sonar_dialog_dismiss)) } },
        )
    }
    if (showFavorites) {
        AlertDialog(
            onDismissRequest = { showFavorites = false },
            title = { Text("★ Omiljena mesta") },
            text = {
                Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    state.favoriteLocations.forEach { fav ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Following is stopped before the map animates to the favourite, or
                            // the next update would snap it back to the boat.
                            val select = FavoriteSelectAction({ viewModel.stopFollowingGps(); map.controller.animateTo(GeoPoint(it.latitude, it.longitude)); showFavorites = false }, fav)
                            // Deletion runs in the screen's coroutine scope, so it is cancelled if
                            // the screen leaves composition first.
                            val delete = FavoriteDeleteAction({ id -> scope.launch { viewModel.repository.deleteFavoriteLocation(id) } }, fav)
                            Text(fav.name, Modifier.weight(1f).clickable(onClick = select))
                            TextButton(onClick = delete) { Text("🗑") }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = state.latitude != 0.0, onClick = {
                    val fav = FavoriteLocation(name = "Mesto %.4f, %.4f".format(state.latitude, state.longitude), latitude = state.latitude, longitude = state.longitude)
                    scope.launch { viewModel.repository.insertFavoriteLocation(fav) }
                }) { Text("+ Dodaj ovde") }
            },
            dismissButton = { TextButton(onClick = { showFavorites = false }) { Text("Zatvori") } },
        )
    }
}

@Composable
private fun MapButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so alignment and outer padding sit outside the rounded
    // background and click area.
    Box(
        modifier.background(RpTheme.colors.mapButton, RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
    ) { Text(label, color = RpTheme.colors.textPrimary) }
}

@Composable
private fun Panel(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The panel always fills the width, whatever modifier the caller passes.
    Column(modifier.fillMaxWidth().background(RpTheme.colors.tickerSurface, RoundedCornerShape(8.dp)).padding(8.dp)) { content() }
}

@Composable
private fun Readout(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // weight(1f) lets the label take the free width and pushes the bold value to the right
        // edge.
        Text(label, Modifier.weight(1f), color = RpTheme.colors.textSecondary)
        Text(value, color = RpTheme.colors.textPrimary, fontWeight = FontWeight.Bold)
    }
}

/** The voice report's control; SOG and position always; the nine configurable readouts as the panel config says; depth; the route's figures. */
@Composable
private fun ReadoutsPanel(state: DashboardState, reportSpeaking: Boolean, onReport: () -> Unit) {
    val weather = state.hydrometeoState.weather
    val cfg = state.panelConfig
    val none = stringResource(R.string.waiting_data)
    // Three cases: weather not loaded gives the waiting text, loaded but null gives "—", and
    // otherwise the value is formatted, so 21.46 with "%.1f °C" gives "21.5 °C".
    fun weatherValue(value: Double?, format: String) = if (!weather.isLoaded) none else value?.let { format.format(it) } ?: "—"
    Panel {
        TextButton(onClick = onReport) { Text(if (reportSpeaking) "🔊 Čitam izveštaj…" else "🔊 " + stringResource(R.string.voice_report_section)) }
        // SOG and position are always shown; the nine readouts after them depend on the panel
        // config.
        Readout("SOG", formatSpeed(state.sogKnots, state.speedUnit))
        Readout("📍", if (state.latitude == 0.0) none else "%.5f, %.5f".format(state.latitude, state.longitude))
        if (cfg.showAvgSpeed) Readout(stringResource(R.string.avg_speed_panel), formatSpeed(state.avgSogKnots, state.speedUnit))
        if (cfg.showMovingAvgSpeed) Readout(stringResource(R.string.moving_avg_speed_panel), formatSpeed(state.movingAvgSogKnots, state.speedUnit))
        if (cfg.showElapsedTime) Readout(stringResource(R.string.elapsed_time_panel), vhFmtTime(state.elapsedSeconds))
        if (cfg.showDistance) Readout(stringResource(R.string.distance_traveled), "%.2f km".format(state.distanceTraveledKm))
        if (cfg.showAirTemp) Readout(stringResource(R.string.air_temp), weatherValue(weather.airTemp, "%.1f °C"))
        if (cfg.showWaterTemp) Readout(stringResource(R.string.water_temp), weatherValue(weather.waterTemp, "%.1f °C"))
        // formatSpeed takes knots, as the SOG values passed above it do, so the wind and gust
        // values are divided by KM_PER_NM before formatting.
        if (cfg.showWind) Readout(stringResource(R.string.wind), if (weather.isLoaded) formatSpeed(weather.windSpeed / KM_PER_NM, state.speedUnit) else none)
        if (cfg.showGusts) Readout(stringResource(R.string.gusts), if (weather.isLoaded) formatSpeed(weather.windGusts / KM_PER_NM, state.speedUnit) else none)
        if (cfg.showUvIndex) Readout(stringResource(R.string.uv_index), weatherValue(weather.uvIndex, "%.0f"))
        if (state.isSonarEnabled) {
            // A depth of zero or below is treated as no reading; the shallow warning shows the
            // configured critical depth.
            Readout("Dubina", if (state.sonarDepthM > 0) "%.1f m".format(state.sonarDepthM) else none)
            if (state.isShallowWater) Text("⚠️ PLITKO — ispod %.1f m".format(state.criticalDepthM), color = RpTheme.colors.critical, fontWeight = FontWeight.Bold)
        }
        // The route figures appear only in ROUTE mode; ETE and ETA show "—" while their values are
        // zero.
        if (state.selectedNavMode == NavigationMode.ROUTE) {
            Readout("Ruta", state.loadedRouteName ?: "")
            Readout("DTG", "%.2f km".format(state.dtgKm))
            Readout("ETE", if (state.eteSeconds > 0) vhFmtTime(state.eteSeconds) else "—")
            Readout("ETA", if (state.etaTimestamp > 0) SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(state.etaTimestamp)) else "—")
        }
    }
}

/** The weather, the river's alerts, its gauges and the AIS vessels as the hydrometeo state holds them. */
@Composable
private fun RiverDataPanel(state: DashboardState) {
    val h = state.hydrometeoState
    val c = RpTheme.colors
    Panel(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
        // listOfNotNull drops a missing condition, humidity or pressure, so condition "Sunčano",
        // 22.0, no humidity and 1013.2 give "Sunčano · 22.0 °C · 1013 hPa".
        if (!h.weather.isLoaded) Text(stringResource(R.string.fetching_weather), color = c.textSecondary)
        else Text(listOfNotNull(h.weather.condition, "%.1f °C".format(h.weather.airTemp), h.weather.humidity?.let { "vlažnost $it %" }, h.weather.pressure?.let { "%.0f hPa".format(it) }).joinToString(" · "), color = c.textPrimary)
        h.riverAlerts.forEach { a ->
            val color = when (a.uiColor()) { "red" -> c.critical; "orange" -> c.warning; "yellow" -> Color(0xFFFFD54F); else -> c.info }
            Text("${a.subtypeIcon()} ${a.title}", color = color)
        }
        h.waterLevelStations.forEach { Text("📏 ${it.name}: ${it.level} cm (${it.trend})", color = c.textPrimary) }
        h.aisVessels.forEach { Text("🚢 ${it.displayName()} · ${it.speedText()} · ${it.lengthText()} · ${it.distKm} km", color = c.textPrimary) }
        // The source line appears only when meta data is present.
        h.riverDataMeta?.let { Text("Izvor: ${it.weatherSource} / ${it.waterLevelSource}", color = c.textMuted) }
    }
}

/** The loaded chart sectors of the shown layers: points with their CEVNI sign, lines and area outlines. */
private fun iencOverlays(context: Context, map: MapView, sectors: List<IencSector>, layers: Set<String>): List<Overlay> =
    sectors.filter { it.layer.apiName in layers }.flatMap { sector ->
        val features = JSONObject(sector.geojson).optJSONArray("features") ?: JSONArray()
        (0 until features.length()).mapNotNull { i ->
            val feature = features.getJSONObject(i)
            // A feature without geometry is skipped. Missing properties become an empty object, so
            // optString gives "" and optInt gives 0.
            val geometry = feature.optJSONObject("geometry") ?: return@mapNotNull null
            val props = feature.optJSONObject("properties") ?: JSONObject()
            // getJSONArray and getDouble throw JSONException on absent or malformed coordinates,
            // which ends the whole call instead of skipping the feature.
            val coords = geometry.getJSONArray("coordinates")
            // GeoJSON stores positions as [longitude, latitude], hence index 1 for latitude and 0
            // for longitude.
            fun line(a: JSONArray) = (0 until a.length()).map { a.getJSONArray(it).let { p -> GeoPoint(p.getDouble(1), p.getDouble(0)) } }
            when (geometry.optString("type")) {
                "Point" -> Marker(map).apply {
                    position = GeoPoint(coords.getDouble(1), coords.getDouble(0))
                    title = props.optString("name")
                    // The CEVNI sign is picked by the CATNMK property; when no drawable comes
                    // back, the marker keeps its default icon.
                    CevniDrawables.getDrawable(context, props.optInt("CATNMK"))?.let { icon = it }
                }
                "LineString" -> Polyline(map).apply { setPoints(line(coords)) }
                "Polygon" -> Polyline(map).apply { setPoints(line(coords.getJSONArray(0))) }
                else -> null
            }
        }
    }

/**
 * These accessors only read or write the holder's value. A read inside a composition is recorded
 * like a direct access; elsewhere it returns the latest value.
 */
internal fun readConfirmResult(confirmResult: State<String?>): String? = confirmResult.value

/**
 * Setting null closes the report panel, which is drawn only while a report is selected.
 */
internal fun setSelectedRiReport(selectedRiReport: MutableState<RiReport?>, report: RiReport?) { selectedRiReport.value = report }

internal fun readQuickReportConfirm(quickReportConfirm: MutableState<String?>): String? = quickReportConfirm.value

/**
 * Setting null hides the quick-report confirmation panel and restarts the effect keyed on this
 * value.
 */
internal fun setQuickReportConfirm(quickReportConfirm: MutableState<String?>, text: String?) { quickReportConfirm.value = text }

internal fun readRiSubmitState(riSubmitState: State<String?>): String? = riSubmitState.value

/**
 * Holds the label of the type chosen in the report menu, or null before any choice.
 */
internal fun readPendingReportLabel(pendingReportLabel: MutableState<String?>): String? = pendingReportLabel.value
