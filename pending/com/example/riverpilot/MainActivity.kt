package com.example.riverpilot

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.example.riverpilot.selfhealing.data.CrashHandler
import com.example.riverpilot.selfhealing.data.ErrorCollector
import com.example.riverpilot.ui.AppViewModel
import com.example.riverpilot.ui.LanguageWrapper
import com.google.firebase.messaging.FirebaseMessaging
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {

    private val appViewModel: AppViewModel by viewModels()

    /**
     * The result callback ignores the grant map, so a denied permission changes nothing here. Code
     * that needs location or notifications must check the permission itself.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ -> }

    override fun onResume() {
        super.onResume()
        Log.d("BmsReconnect", "MainActivity.onResume()")
        // Session tracking starts in onResume but ends in onStop. A pause without a stop, such as
        // a dialog over the activity, keeps the session open.
        appViewModel.startSessionTracking()
        appViewModel.reconnectIfNeeded()
        appViewModel.registerNetworkCallback()
    }

    override fun onPause() {
        super.onPause()
        Log.d("BmsReconnect", "MainActivity.onPause()")
        // The network callback is registered in onResume and removed in onPause, so each register
        // is matched by one unregister.
        appViewModel.unregisterNetworkCallback()
    }

    override fun onStop() {
        super.onStop()
        Log.d("BmsReconnect", "MainActivity.onStop()")
        appViewModel.endSessionTracking()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install crash handler
        CrashHandler.install(application)

        // Initialize local error collector
        ErrorCollector.init(application)

        // CrashHandler and ErrorCollector are set up before super.onCreate so that failures raised
        // while the activity and its saved state are being restored are also caught and collected.
        super.onCreate(savedInstanceState)

        // ── osmdroid tile settings ──
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this))
        // These settings are applied after load() so they replace whatever the shared preferences
        // held. Setting them before load() would let stored values overwrite them.
        Configuration.getInstance().apply {
            tileDownloadThreads = 4
            tileFileSystemThreads = 4
            cacheMapTileCount = 16
            // 1000 ms × 60 × 60 × 24 × 30 = 2,592,000,000 ms, which is thirty days. The Long
            // suffix on 1000L keeps the product from overflowing Int.
            expirationExtendedDuration = 1000L * 60 * 60 * 24 * 30 // 30 days
        }

        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // POST_NOTIFICATIONS is only a runtime permission from API 33 onward, so it is requested
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // The request is launched on every onCreate, including after rotation. The system returns
        // at once for permissions that are already granted.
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

        setContent {
            // Keep the root view's screen on while composed
            val view = LocalView.current
            // DisposableEffect(Unit) runs once per composition, and onDispose clears the flag when
            // the content leaves. The window-wide FLAG_KEEP_SCREEN_ON set above stays on either
            // way.
            DisposableEffect(Unit) {
                view.keepScreenOn = true
                onDispose { view.keepScreenOn = false }
            }

            val navController = rememberNavController()
            val viewModel = appViewModel
            val lang by viewModel.languageCode.collectAsState()
            val themeMode by viewModel.themeMode.collectAsState()
            val themeConfig by viewModel.themeConfig.collectAsState()

            // ── Track screen navigation for session analytics ──
            DisposableEffect(navController) {
                // The listener is removed in onDispose so a replaced navController does not keep
                // reporting screens into the session manager.
                val listener =
                    NavController.OnDestinationChangedListener { _, dest, _ ->
                        dest.route?.let { route -> appViewModel.sessionManager.trackScreen(route) }
                    }
                navController.addOnDestinationChangedListener(listener)
                onDispose {
                    navController.removeOnDestinationChangedListener(
                        listener
                    )
                }
            }

            LanguageWrapper(languageCode = lang) {
                BmsLiquidBackground(themeMode = themeMode, themeConfig = themeConfig) {
                    NavGraph(
                        navController = navController, // Pass the navController here
                        authRepository = viewModel.authRepository,
                        ridingRepository = viewModel.ridingRepository,
                        fuelRepository = viewModel.fuelRepository,
                        maintenanceRepository = viewModel.maintenanceRepository,
                        groupRepository = viewModel.groupRepository,
                        socialRepository = viewModel.socialRepository,
                        adventureRepository = viewModel.adventureRepository,
                        poiRepository = viewModel.poiRepository,
                        metricsAggregator = viewModel.metricsAggregator,
                        emergencyRepository = viewModel.emergencyRepository,
                        conversationRepository = viewModel.conversationRepository,
                        healthRepository = viewModel.healthRepository,
                        currentUserId = viewModel.currentUserId.collectAsState().value,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}
