/*
 * Hosts the whole app in one activity. Startup sets up crash and error collection, osmdroid tile
 * caching, runtime permissions, the push token and a kept-on screen, then composes the UI inside a
 * language wrapper and a themed background. Lifecycle callbacks forward to the one AppViewModel,
 * which starts and ends session tracking, posts presence, reconnects and registers a network
 * callback. AppContent gates what shows in a fixed order: intro, then onboarding, then license,
 * then the main scaffold with its update dialogs and bottom bar. The bottom bar and the NavHost
 * share one NavHostController, and addAppDestinations maps each route string to a screen whose
 * callbacks navigate by building route strings.
 */
package com.example.riverpilot

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.DashboardState
import com.example.riverpilot.data.LicenseStatus
import com.example.riverpilot.data.UpdateDownloadState
import com.example.riverpilot.data.UpdateInfo
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.designsystem.RpThemeConfig
import com.example.riverpilot.designsystem.RpThemeMode
import com.example.riverpilot.helpassistant.ui.HelpAssistantScreen
import com.example.riverpilot.helpassistant.ui.HelpAssistantViewModel
import com.example.riverpilot.messenger.data.UnreadCounts
import com.example.riverpilot.messenger.ui.ChatScreen
import com.example.riverpilot.messenger.ui.ChatType
import com.example.riverpilot.messenger.ui.Kanal77CreateScreen
import com.example.riverpilot.messenger.ui.Kanal77InfoScreen
import com.example.riverpilot.messenger.ui.Kanal77Screen
import com.example.riverpilot.messenger.ui.KontaktSearchScreen
import com.example.riverpilot.messenger.ui.MojaKanal77Screen
import com.example.riverpilot.messenger.ui.MojiKontaktiScreen
import com.example.riverpilot.messenger.ui.PrivatniKanalScreen
import com.example.riverpilot.riverinfo.ui.RiNearbyScreen
import com.example.riverpilot.riverinfo.ui.RiReportScreen
import com.example.riverpilot.selfhealing.data.CrashHandler
import com.example.riverpilot.selfhealing.data.ErrorCollector
import com.example.riverpilot.ui.AppViewModel
import com.example.riverpilot.ui.BatteryHistoryScreen
import com.example.riverpilot.ui.BatteryScreen
import com.example.riverpilot.ui.DashboardScreen
import com.example.riverpilot.ui.LanguageWrapper
import com.example.riverpilot.ui.LicenseScreen
import com.example.riverpilot.ui.OnboardingIntroScreen
import com.example.riverpilot.ui.OnboardingScreen
import com.example.riverpilot.ui.RoutePlannerScreen
import com.example.riverpilot.ui.SettingsScreen
import com.example.riverpilot.ui.StatisticsScreen
import com.google.firebase.messaging.FirebaseMessaging
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so it is scoped to this activity and survives configuration
     * changes. It is the single instance that every composable and destination below receives.
     */
    private val appViewModel: AppViewModel by viewModels()

    /**
     * Registered as a property initializer, which puts it in place before the activity is started,
     * as the result API requires. The callback discards the map of grant results, so nothing in
     * this activity reacts to a denied permission.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ -> }

    /**
     * Runs on every return to the foreground, in this order: session tracking starts, presence is
     * posted, a reconnect is attempted, and then the network callback is registered. A pause
     * followed by a resume without an onStop in between calls startSessionTracking again without
     * endSessionTracking running first.
     */
    override fun onResume() {
        super.onResume()
        Log.d("BmsReconnect", "MainActivity.onResume()")
        appViewModel.startSessionTracking()
        appViewModel.postPresence()
        appViewModel.reconnectIfNeeded()
        appViewModel.registerNetworkCallback()
    }

    /**
     * Pairs with registerNetworkCallback in onResume, so the callback is registered only between
     * resume and pause.
     */
    override fun onPause() {
        super.onPause()
        Log.d("BmsReconnect", "MainActivity.onPause()")
        appViewModel.unregisterNetworkCallback()
    }

    /**
     * Session end is tied to onStop, not to onPause. A short pause, for example under a system
     * dialog, therefore keeps the session open while the network callback is already gone.
     */
    override fun onStop() {
        super.onStop()
        Log.d("BmsReconnect", "MainActivity.onStop()")
        appViewModel.endSessionTracking()
    }

    /**
     * The crash handler and the error collector are set up before super.onCreate. They come ahead
     * of every other startup step in this method, including state restoration in the superclass.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Install crash handler
        CrashHandler.install(application)

        // Initialize local error collector
        ErrorCollector.init(application)

        super.onCreate(savedInstanceState)

        // ── osmdroid tile settings ──
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this))
        // load first reads osmdroid's settings from the default shared preferences. The overrides
        // in this block run afterwards, so they replace any stored values for these fields.
        Configuration.getInstance().apply {
            // Four threads each for tile downloads and for file-system tile access, and 16 tiles
            // held in the memory cache.
            tileDownloadThreads = 4
            tileFileSystemThreads = 4
            cacheMapTileCount = 16
            // 1000L × 60 × 60 × 24 × 30 = 2,592,000,000 ms. That is above Int's maximum of
            // 2,147,483,647, so the first factor must stay a Long literal or the product would
            // overflow.
            expirationExtendedDuration = 1000L * 60 * 60 * 24 * 30 // 30 days
        }

        // Fine and coarse location are always requested. POST_NOTIFICATIONS is added only on API
        // 33 (TIRAMISU) and above, where it became a runtime permission.
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // The request runs on every onCreate, including after rotation. Android returns
        // already-granted permissions without prompting again.
        requestPermissionLauncher.launch(permissions.toTypedArray())

        // ── Register FCM token for push notifications ──
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                appViewModel.syncFcmToken(token)
            }

        // ── Edge-to-Edge (ensures layout goes under status bar, nav bar) ──
        enableEdgeToEdge()

        // ── Keep screen on ──
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The token listener registered above fires asynchronously, so syncFcmToken may run before
        // or after this content is first composed. Only a successful token task reaches the view
        // model.
        setContent {
            // Keep the root view's screen on while composed
            val view = LocalView.current
            // Keyed on Unit, so this runs once while the content is composed. On dispose only the
            // view's flag is cleared; the FLAG_KEEP_SCREEN_ON window flag added above stays set.
            DisposableEffect(Unit) {
                view.keepScreenOn = true
                onDispose { view.keepScreenOn = false }
            }

            // rememberNavController saves its back stack through the saved-state registry, so the
            // stack is restored when the activity is recreated.
            val navController = rememberNavController()
            val viewModel = appViewModel
            // These three values drive LanguageWrapper and the background. AppContent receives its
            // own State holders for theme mode and config.
            val lang by viewModel.languageCode.collectAsState()
            val themeMode by viewModel.themeMode.collectAsState()
            val themeConfig by viewModel.themeConfig.collectAsState()

            // ── Track screen navigation for session analytics ──
            DisposableEffect(navController) {
                // dest.route is the registered pattern, not the filled-in path. A direct chat is
                // therefore tracked as "chat-direct/{key}/{name}", with no user key or name in it.
                // Destinations without a route are skipped.
                val listener =
                    NavController.OnDestinationChangedListener { _, dest, _ ->
                        dest.route?.let { route -> appViewModel.sessionManager.trackScreen(route) }
                    }
                // Keyed on navController, so a new controller gets a fresh listener. onDispose
                // removes the old one, so no stale listener keeps reporting screens.
                navController.addOnDestinationChangedListener(listener)
                onDispose {
                    navController.removeOnDestinationChangedListener(
                        listener
                    )
                }
            }

            // LanguageWrapper is outermost, so the background and all app content compose under
            // the selected language code.
            LanguageWrapper(languageCode = lang) {
                BmsLiquidBackground(themeMode = themeMode, themeConfig = themeConfig) {
                    // The theme flows are collected again here and passed as State holders. Their
                    // values are read only inside AppContent's licensed branch, right before
                    // RpTheme.
                    AppContent(viewModel, viewModel.themeMode.collectAsState(), viewModel.themeConfig.collectAsState(), navController)
                }
            }
        }
    }


    /**
     * A vue principal da aplicacao.
     */
    @Composable
    private fun AppContent(
        viewModel: AppViewModel,
        themeModeState: State<RpThemeMode>,
        themeConfigState: State<RpThemeConfig?>,
        navController: NavHostController
    ) {
        // Estado da licenca
        val licenseInfo by viewModel.licenseInfo.collectAsState()
        // Only UNLICENSED together with a null licenseInfo shows the license screen. For example,
        // UNLICENSED with licenseInfo present, or any other status, falls through to the full app.
        val licenseStatus by viewModel.licenseStatus.collectAsState()

        // Estado do onboarding
        val introSeen by viewModel.introSeen.collectAsState()
        // Both onboarding flags are checked before the license gate. Each gate below returns
        // early, so nothing after it composes until its flag turns true.
        val onboardingCompleted by viewModel.onboardingCompleted.collectAsState()

        val isOnline by viewModel.isOnline().collectAsState()
        // Uses remember, not rememberSaveable, so the flag is lost when the activity is recreated.
        // Once dismissed, the dialog stays hidden for this composition even if the connection
        // drops again. After a rotation while offline it can appear again.
        var offlineDialogShown by remember { mutableStateOf(false) }
        // This dialog is composed before the intro, onboarding and license gates. It can therefore
        // appear over any of those screens as well as over the full app.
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
            // Skip and start both call setIntroSeen, so either choice moves on to the onboarding
            // check.
            OnboardingIntroScreen(
                onSkip = { viewModel.setIntroSeen() },
                onStart = { viewModel.setIntroSeen() }
            )
            // An early return from a composable: nothing below composes during this pass. When
            // introSeen changes, recomposition takes the later branches.
            return
        }

        if (!onboardingCompleted) {
            // Until onboardingCompleted turns true, only this screen and the offline dialog
            // compose.
            OnboardingScreen(
                viewModel = viewModel
            )
            return
        }

        // Ponto de decisao principal
        when {
            // Sem licenca -> tela de licenca
            licenseStatus == LicenseStatus.UNLICENSED && licenseInfo == null -> {
                // onLicenseActivated does nothing. Leaving this screen depends only on
                // licenseStatus or licenseInfo changing, which recomposes this when into the else
                // branch.
                LicenseScreen(
                    viewModel = viewModel,
                    onLicenseActivated = { }
                )
            }

            // Com licenca -> app completo
            else -> {
                // isFullscreenMode is passed to MainScaffold, where it hides the bottom bar.
                val uiState by viewModel.uiState.collectAsState()
                val isFullscreen = uiState.isFullscreenMode

                val bottomNavItems by viewModel.bottomNavItems.collectAsState()
                // Kept as State holders rather than delegated values because the helpers they go
                // to read .value themselves.
                val orientationLock = viewModel.orientationLock.collectAsState()
                val pendingUpdate by viewModel.pendingUpdate.collectAsState()
                val downloadState = viewModel.downloadState.collectAsState()
                val downloadProgress = viewModel.downloadProgress.collectAsState()
                val showUpdateSuccess by viewModel.showUpdateSuccess.collectAsState()
                val installerIntent = viewModel.installerIntent.collectAsState()

                // Keyed on the intent value, so the effect restarts each time a different intent
                // arrives. It also runs on first composition, when the value may be null.
                // launchInstaller receives the State and reads it itself.
                LaunchedEffect(installerIntent.value) {
                    launchInstaller(this@MainActivity, viewModel, installerIntent)
                }

                // Restarts whenever the lock value changes and also runs once on entry, so the
                // current lock is applied as soon as the full app shows.
                LaunchedEffect(orientationLock.value) {
                    applyOrientationLock(this@MainActivity, orientationLock)
                }
                val unreadCounts by viewModel.unreadCounts.collectAsState()
                // Sums every direct and group count. For example, direct {a:2, b:1} and groups
                // {g:4} give 7, which the kanal77 badge shows as "7".
                val totalUnread = unreadCounts.direct.values.sum() + unreadCounts.groups.values.sum()

                // Bottom Navigation
                val allOptionalItems = listOf(
                    Triple("battery", Icons.Default.Star, R.string.battery),
                    Triple("route-planner", Icons.Default.Create, R.string.route_planner),
                    Triple("kanal77", Icons.Default.Info, R.string.kanal16)
                )
                
                // Dashboard is always the first item. Optional items follow in the fixed order
                // battery, route planner, kanal77, whatever order bottomNavItems holds them in.
                // Each one needs the user's selection and its module check. Example:
                // bottomNavItems = {"kanal77", "battery"}, messenger enabled, no battery gives
                // [dashboard, kanal77].
                val navItem: List<Triple<String, androidx.compose.ui.graphics.vector.ImageVector, Int>> = buildList {
                    add(Triple("dashboard", Icons.Default.Home, R.string.dashboard))
                    allOptionalItems.forEach { item ->
                        if (bottomNavItems.contains(item.first)) {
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

                // While IDLE, the confirm button starts the download, and both the dismiss button
                // and an outside tap dismiss the dialog. During DOWNLOADING only the dismiss
                // button shows. During INSTALLING no button shows and outside taps are ignored, so
                // the dialog stays until pendingUpdate becomes null.
                pendingUpdate?.let { update ->
                    AlertDialog(
                        onDismissRequest = { dismissUpdateIfIdle(viewModel, downloadState) },
                        confirmButton = { UpdateButton(viewModel, update, downloadState) },
                        dismissButton = { UpdateDownloadButton(viewModel, downloadState) },
                        title = { UpdateStatusTitle(downloadState) },
                        text = { UpdateDetails(update, downloadProgress, downloadState) },
                        containerColor = Color(0xFF002A55)
                    )
                }

                // Dialogo de sucesso da atualizacao
                if (showUpdateSuccess) {
                    // Shown whenever showUpdateSuccess is true, independent of pendingUpdate. Both
                    // the button and an outside tap close it through dismissUpdateSuccess.
                    AlertDialog(
                        onDismissRequest = { viewModel.dismissUpdateSuccess() },
                        confirmButton = { UpdateSuccessButton(viewModel) },
                        title = {
                            Text(
                                text = "Aplikacija je ažurirana",
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color.Cyan
                            )
                        },
                        containerColor = Color(0xFF002A55)
                    )
                }

                // Aplica o tema do app.
                val themeMode = themeModeState.value
                // This RpTheme call wraps only the main scaffold. The offline, update and success
                // dialogs above, and the onboarding and license screens, are composed outside it.
                val themeConfig = themeConfigState.value

                // Conteudo com o tema aplicado.
                RpTheme(
                    mode = themeMode,
                    config = themeConfig,
                    content = {
                        MainScaffold(
                            isFullscreen = isFullscreen,
                            navController = navController,
                            barItems = navItem,
                            totalUnread = totalUnread,
                            viewModel = viewModel
                        )
                    }
                )
            }
        }
    }


    /**
     * These readers return a State's current value. When one is called during composition, the
     * read is still recorded, so the calling composable recomposes when the value changes.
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

    /**
     * Writing the MutableState recomposes every composable that read it, which is how the offline
     * dialog disappears.
     */
    private fun writeOfflineDialogShown(offlineDialogShown: MutableState<Boolean>, value: Boolean) {
        offlineDialogShown.value = value
    }

    fun markOfflineDialogShown(offlineDialogShown: MutableState<Boolean>) {
        writeOfflineDialogShown(offlineDialogShown, true)
    }

    /**
     * Closes the offline dialog by setting the shared flag to true through markOfflineDialogShown.
     */
    @Composable
    fun OfflineDialogButton(offlineDialogShown: MutableState<Boolean>) {
        TextButton(
            onClick = { markOfflineDialogShown(offlineDialogShown) },
            content = { Text("OK", color = Color.Cyan) },
        )
    }

    /**
     * Same effect as the intro screen's skip and start callbacks.
     */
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
        // For example, an outside tap during DOWNLOADING or INSTALLING makes this a no-op, and the
        // dialog stays.
        if (readDownloadState(downloadState) == UpdateDownloadState.IDLE) {
            viewModel.dismissUpdate()
        }
    }

    /**
     * The when is used as an expression over the enum and has no else branch. A new
     * UpdateDownloadState value would therefore stop this from compiling until it gets a title.
     */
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
            // Chooses the body by download state: version and changelog before the download, a
            // percentage and progress bar during it, and a plain message while installing.
            when (readDownloadState(downloadState)) {
                UpdateDownloadState.IDLE -> {
                    // The trailing newline leaves a blank line between the version line and the
                    // changelog.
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
                    // Progress is a fraction that gets scaled and truncated. For example, 0.437 ×
                    // 100 = 43.7, and toInt gives "43%".
                    Text(
                        text = "${(readDownloadProgress(downloadProgress) * 100).toInt()}%",
                        color = Color.Cyan,
                        style = RpTheme.type.body,
                    )
                    Spacer(Modifier.height(RpTheme.spacing.md))
                    // The lambda form of progress is read when the bar draws, so progress updates
                    // redraw it without recomposing the text's parent.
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
        // Shown only while IDLE. Once startUpdate changes the download state, the button
        // disappears.
        if (readDownloadState(downloadState) == UpdateDownloadState.IDLE) {
            TextButton(
                onClick = { viewModel.startUpdate(update.downloadUrl) },
                content = { Text("Preuzmi i instaliraj", color = Color.Cyan) },
            )
        }
    }



    @Composable
    private fun UpdateDownloadButton(
        viewModel: AppViewModel,
        downloadState: androidx.compose.runtime.State<com.example.riverpilot.data.UpdateDownloadState>,
    ) {
        // IDLE and DOWNLOADING both call dismissUpdate, each with its own label. INSTALLING shows
        // no button here.
        when (downloadState.value) {
            com.example.riverpilot.data.UpdateDownloadState.IDLE -> TextButton(
                onClick = { viewModel.dismissUpdate() }
            ) { Text("나중에") }
            com.example.riverpilot.data.UpdateDownloadState.DOWNLOADING -> TextButton(
                onClick = { viewModel.dismissUpdate() }
            ) { Text("백그라운드에서 다운로드 중…") }
            else -> { }
        }
    }

    @Composable
    private fun UpdateSuccessButton(viewModel: AppViewModel) {
        // Closes the success dialog the same way as an outside tap.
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
        // The keyboard counts as visible when the IME inset's bottom is above 0 px. Both inputs
        // are read inside the bottomBar slot, so keyboard changes recompose the bar and not the
        // content. The slide offsets use the bar's own full height.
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
                        // Observing the back stack entry inside the bar makes selection follow
                        // every navigation, including navigation started from screens rather than
                        // from the bar.
                        val navBackStackEntry by navController.currentBackStackEntryAsState()
                        val currentDest = navBackStackEntry?.destination
                        barItems.forEach { (route, icon, labelRes) ->
                            val selected = currentDest?.hierarchy?.any { it.route == route } == true
                            // hierarchy covers the destination and its parent graphs, and it is
                            // matched against route patterns. Screens such as
                            // "chat-direct/{key}/{name}" match no item, so no item is selected
                            // there.
                            NavigationBarItem(
                                selected = selected,
                                onClick  = { navigateTo(navController, route) },
                                icon = { NavItemContent(route, icon, totalUnread, selected) },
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


    // Bottom-bar navigation: pop back to the start destination, keeping and restoring the saved state.
    private fun navigateTo(navController: NavHostController, route: String) {
        // Example: from dashboard, tap battery, then route planner. Battery is popped with its
        // state saved, and route-planner sits above dashboard, so back returns to dashboard.
        // Tapping battery later restores its saved state. launchSingleTop keeps a second tap on
        // the current item from stacking a duplicate.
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
        // The kanal77 item shows a text glyph instead of its icon. It is colored explicitly from
        // the selection state so that it matches the other items.
        if (route == "kanal77") {
            BadgedBox(badge = {
                if (totalUnread > 0) {
                    // For example, 3 shows "3" and 12 shows "9+". At 0 no badge is drawn.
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
            // contentDescription is null because the label beneath the icon supplies the item's
            // text.
            Icon(icon, contentDescription = null)
        }
    }

    @Composable
    private fun NavItemLabel(labelRes: Int) {
        Text(stringResource(labelRes), style = RpTheme.type.caption)
    }

    @Composable
    private fun MainContent(
        navController: NavHostController,
        viewModel: AppViewModel,
        innerPadding: PaddingValues,
    ) {

        // "dashboard" matches the first bar item, which is always present, and it is the start
        // destination that navigateTo pops back to. innerPadding keeps content clear of the bottom
        // bar.
        NavHost(
            navController = navController,
            startDestination = "dashboard",
            modifier = Modifier.padding(innerPadding),
        ) {
            addAppDestinations(viewModel, navController)
        }
    }


    // Registers every screen of the app on the navigation graph.
    fun NavGraphBuilder.addAppDestinations(
        viewModel: AppViewModel,
        navController: NavHostController
    ) {
        // The callbacks are remembered and keyed on navController, so DashboardScreen receives the
        // same lambda instances across recompositions.
        composable("dashboard") {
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
            // The same remembered-callback pattern as the dashboard. Back pops this entry off the
            // stack.
            StatisticsScreen(viewModel = viewModel, onBackClick = remember(navController) { { navController.popBackStack() } })
        }
        composable("route-planner") {
            RoutePlannerScreen(viewModel = viewModel, onBackClick = remember(navController) { { navController.popBackStack() } })
        }
        composable("settings") {
            // this is the AnimatedContentScope receiver of the composable content, and it is the
            // back stack entry. Most destinations below take both.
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
        // Two path arguments. Callers insert the key as is and pass the name through Uri.encode,
        // so a name containing "/" or spaces cannot split the path. For example, "Ana / Boat"
        // becomes "Ana%20%2F%20Boat".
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



    // Ekran s postavkama
    @Composable
    private fun SettingsDestination(
        viewModel: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Each callback pushes its screen on top of settings without popUpTo, unlike the bottom
        // bar's navigateTo, so back from any of them returns to settings.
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
        // The help view model is held by AppViewModel rather than created per destination, so its
        // state outlives this back stack entry. The voice assistant is paused and resumed through
        // AppViewModel around feedback.
        val helpVM: HelpAssistantViewModel = viewModel.helpVM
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
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Route builders: user keys and group ids go into the path unencoded, and only display
        // names pass through Uri.encode. The info route carries the group id alone.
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
                navController.navigate("kanal77-create")
            },
            onOpenGroupChat = { groupId, groupName ->
                navController.navigate("chat-group/$groupId/${android.net.Uri.encode(groupName)}")
            },
            onOpenGroupDetail = { groupId ->
                navController.navigate("kanal77-info/$groupId")
            }
        )
    }


    private fun openKontakti(navController: NavHostController) = navController.navigate("kontakti")
    private fun openKanal77Create(navController: NavHostController) = navController.navigate("kanal77-create")
    /**
     * Builds the same "chat-group/{groupId}/{name}" path as the inline lambdas, encoding only the
     * name.
     */
    private fun openGroupChat(navController: NavHostController, gid: String, name: String) =
        navController.navigate("chat-group/$gid/${Uri.encode(name)}")
    private fun showKanal77Info(navController: NavHostController, gid: String) =
        navController.navigate("kanal77-info/$gid")
    private fun openHelp(navController: NavHostController) = navController.navigate("help")

    @Composable private fun PrivateChannelDestination(viewModel: AppViewModel, navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The screen's callbacks are passed positionally: back, open direct chat, open contacts,
        // open help. Their order must match PrivatniKanalScreen's parameter order.
        PrivatniKanalScreen(viewModel, { navController.popBackStack() }, { k, n -> navController.navigate("chat-direct/$k/${Uri.encode(n)}") }, { navController.navigate("kontakti") }, { navController.navigate("help") })
    }

    @Composable private fun ContactsDestination(viewModel: AppViewModel, navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Positional callbacks: back, open contact search, open direct chat.
        MojiKontaktiScreen(viewModel, { navController.popBackStack() }, { navController.navigate("kontakt-search") }, { k, n -> navController.navigate("chat-direct/$k/${Uri.encode(n)}") })
    }

    @Composable private fun ContactSearchDestination(viewModel: AppViewModel, navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        KontaktSearchScreen(viewModel, { navController.popBackStack() })
    }

    @Composable private fun ChatDirectDestination(viewModel: AppViewModel, navController: NavHostController, scope: AnimatedContentScope, back: NavBackStackEntry) {
        // A missing argument becomes an empty string instead of null, so ChatScreen always
        // receives non-null key and name.
        val key = back.arguments?.getString("key") ?: ""
        val name = back.arguments?.getString("name") ?: ""
        val type = ChatType.DIRECT
        ChatScreen(viewModel, type, key, name, onNavigateBack = { navController.popBackStack() })
    }

    @Composable private fun Kanal77GroupsDestination(viewModel: AppViewModel, navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Positional callbacks: back, create group, open group chat, show group info. Navigation
        // goes through the helpers below, which build the same routes as Kanal77Destination.
        MojaKanal77Screen(viewModel, { navController.popBackStack() }, { navigateToKanal77Create(navController) }, { gid, n -> navigateToChatGroup(navController, gid, n) }, { gid -> navigateToKanal77Info(navController, gid) })
    }


    // ── Kanal 77 navigation ───────────────────────────────────────────────────

    private fun navigateToKanal77Create(navController: NavHostController) {
        navController.navigate("kanal77-create")
    }

    private fun navigateToChatGroup(navController: NavHostController, gid: String, name: String) {
        navController.navigate("chat-group/$gid/${Uri.encode(name)}")
    }

    private fun navigateToKanal77Info(navController: NavHostController, gid: String) {
        navController.navigate("kanal77-info/$gid")
    }

    // ── AnimatedContent destinations ──────────────────────────────────────────

    @Composable
    private fun Kanal77CreateDestination(
        vm: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        Kanal77CreateScreen(
            viewModel = vm,
            onNavigateBack = { navController.popBackStack() },
            onCreated = {
                navController.navigate("kanal77-groups") {
                    // Any existing kanal77-groups entry and everything above it, including this
                    // create screen, are popped before a fresh kanal77-groups is pushed. Example:
                    // dashboard, settings, kanal77-groups, kanal77-create becomes dashboard,
                    // settings, kanal77-groups.
                    popUpTo("kanal77-groups") { inclusive = true }
                }
            }
        )
    }

    @Composable
    private fun Kanal77InfoDestination(
        vm: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        back: NavBackStackEntry
    ) {
        // A missing groupId becomes an empty string.
        val gid = back.arguments?.getString("groupId") ?: ""
        Kanal77InfoScreen(
            viewModel = vm,
            groupId = gid,
            onNavigateBack = { navController.popBackStack() },
            onGroupDeleted = {
                // Pops the info screen and the screen below it
                navController.popBackStack()
                navController.popBackStack()
            }
        )
    }

    @Composable
    private fun ChatGroupDestination(
        vm: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        back: NavBackStackEntry
    ) {
        // Arguments are read from the "chat-group/{groupId}/{name}" pattern. A missing argument
        // becomes an empty string.
        val gid = back.arguments?.getString("groupId") ?: ""
        val name = back.arguments?.getString("name") ?: ""
        ChatScreen(viewModel = vm, chatType = ChatType.GROUP, targetId = gid, targetName = name,
            onNavigateBack = { navController.popBackStack() })
    }

    @Composable
    private fun BatteryHistoryDestination(
        vm: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        BatteryHistoryScreen(viewModel = vm, onNavigateBack = { navController.popBackStack() })
    }



    @Composable
    private fun RiNearbyDestination(
        vm: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Reached from the dashboard's nearby action. Reporting pushes ri-report on top, so back
        // from the report returns here.
        RiNearbyScreen(
            viewModel = vm,
            onNavigateBack = { navController.popBackStack() },
            onReportNew = { navController.navigate("ri-report") }
        )
    }

    @Composable
    private fun RiReportDestination(
        vm: AppViewModel,
        navController: NavHostController,
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Back only pops this entry, returning to whichever screen pushed ri-report.
        RiReportScreen(
            viewModel = vm,
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
