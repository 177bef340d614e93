/*
 * Builds AppViewModel through the ViewModelTest helpers and checks it against Backend, an
 * EspDevice and, in one test, an MQTT broker. The tests cover licence caching and module gates,
 * ESP and sonar telemetry in the dashboard state, and MQTT settings. They also cover phone and ESP
 * positions with the weather that follows them, the offline report queue, the help assistant and
 * country-dependent requests. The server's config and backup, the sonar snapshot and presence are
 * checked too. Most tests set stored data or device values first, then create the view model, then
 * await its flows.
 */
package com.example.riverpilot.ui

import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.riverpilot.data.AppDatabase
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.Country
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.data.LicenseStatus
import com.example.riverpilot.data.dataStore
import com.example.riverpilot.helpassistant.data.HelpRepository
import io.moquette.broker.Server
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.Backend

/** The view model as MainActivity creates it, against the backend, device and broker stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest : ViewModelTest() {
    /**
     * Only the MQTT settings test sets this; the After method stops the broker when it is set.
     */
    private var broker: Server? = null

    @After
    fun stopBroker() {
        broker?.stopServer()
    }

    @Test
    fun aCachedLicenceIsLoadedKeptWhenRevalidationIsRefusedAndGatesModules() {
        // The licence lists only BATTERY_ESP, which the module gates below are checked against.
        val cached = LicenseInfo("lic-1", "RP-CACHED", "Marko", listOf(AppModule.BATTERY_ESP), expiresAt = null, cachedAt = 1L)
        runBlocking { repo.saveLicenseCache(cached) }
        val vm = viewModel()
        // The refused re-validation shows only in the log, so its message under the
        // RiverPilotNetwork tag is awaited before checking that the cached licence was kept.
        await { ShadowLog.getLogsForTag("RiverPilotNetwork").firstOrNull { it.msg.startsWith("License re-validation failed") } }
        assertEquals("RP-CACHED", vm.licenseInfo.value?.key)
        assertEquals(LicenseStatus.ACTIVE, vm.licenseStatus.value)
        assertEquals("lic-1", runBlocking { repo.licenseCacheFlow.first() }?.licenseId)
        assertTrue(vm.hasBattery())
        // BASIC counts as enabled even though it is not listed, while SONAR_ESP, also not listed,
        // stays off.
        assertTrue(vm.isModuleEnabled(AppModule.BASIC))
        assertFalse(vm.isModuleEnabled(AppModule.SONAR_ESP))
    }

    @Test
    fun theEspsEventsAndTheSonarsDepthReachTheDashboard() {
        // All device values are set before the view model exists, so its first connection reads
        // them.
        device.setSensor("sensor-battery_voltage", 13.2, "V")
        device.setSensor("sensor-state_of_charge", 76.0, "%")
        // Cell 2 lands at index 1 of cellVoltages, which is the index awaited and asserted below.
        device.setSensor("sensor-cell_voltage_2", 3.31, "V")
        device.setSwitch("switch-charging", true)
        device.depthM = 0.8
        val vm = viewModel()
        // The values arrive as separate events, so the wait covers the connection, the charging
        // switch and cell 2 together before any value is read.
        val state = await { vm.uiState.value.takeIf { it.isConnected && it.chargingEnabled && it.cellVoltages[1] > 0 } }
        assertEquals(13.2, state.voltage, 0.0)
        assertEquals(76.0, state.percentage, 0.0)
        assertEquals(3.31, state.cellVoltages[1], 0.0)

        // The depth reaches the state only after sonar is enabled. A depth of 0.8 m counts as
        // shallow water and 2.5 m does not.
        vm.telemetryVM.setSonarEnabled(true)
        assertEquals(0.8, await { vm.uiState.value.takeIf { it.isShallowWater } }.sonarDepthM, 0.0)
        device.depthM = 2.5
        await { vm.uiState.value.takeIf { !it.isShallowWater && it.sonarDepthM == 2.5 } }
    }

    @Test
    fun theBrokerSettingsCarryTelemetryAndDepthOverMqtt() {
        val (server, port) = startBroker()
        broker = server
        val boat = MqttClient("tcp://127.0.0.1:$port", "boat", MemoryPersistence()).apply { connect() }
        // Both values are published with QoS 1 and retained, so the broker hands them to the app
        // when it subscribes after connecting later.
        boat.publish("zorya-core/sensor/battery_voltage/state", "12.8".toByteArray(), 1, true)
        boat.publish("zorya-sonar/sensor/dubina_vode/state", "0.7".toByteArray(), 1, true)
        val vm = viewModel()
        awaitSystemConfig(repo)
        // The settings are saved after the view model has started, and it must then take its
        // voltage and depth from the broker.
        saveWhileRunning {
            repo.saveMqttHost("127.0.0.1")
            repo.saveMqttPort("$port")
            repo.saveMqttUser("")
            repo.saveMqttTopic("zorya-core/#")
            repo.saveMqttSonarTopic("zorya-sonar/sensor/dubina_vode/state")
            repo.saveBatterySource("MQTT_BROKER")
            repo.saveSonarSource("MQTT_BROKER")
        }
        // 12.8 V is the retained battery value, which can only reach the state through the broker.
        await { vm.uiState.value.takeIf { it.voltage == 12.8 } }
        vm.telemetryVM.setSonarEnabled(true)
        assertEquals(0.7, await { vm.uiState.value.takeIf { it.isShallowWater } }.sonarDepthM, 0.0)
        boat.disconnect()
    }

    @Test
    fun thePositionFollowsThePhoneThenTheEspGpsAndWeatherFollowsIt() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val vm = viewModel()
        // A speed of 5 m/s becomes 18 km/h in speedKh, since 5 × 3.6 = 18.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 44.82; longitude = 20.46; speed = 5f; bearing = 90f }
        val phone = shadowOf(app.getSystemService(LocationManager::class.java))
        // The fix is sent until the view model has asked for updates.
        val state = await {
            // Each retry stamps the fix with the current wall-clock and elapsed time, so the fix
            // is fresh whenever the view model starts listening.
            phone.simulateLocation(fix.apply { time = System.currentTimeMillis(); elapsedRealtimeNanos = System.nanoTime() })
            vm.uiState.value.takeIf { it.latitude == 44.82 }
        }
        assertEquals(18f, state.speedKh, 0.01f)
        // The weather is awaited as loaded once the phone's position is in, and 14.5 is the air
        // temperature expected from the backend.
        assertEquals(14.5, await { vm.uiState.value.hydrometeoState.weather.takeIf { it.isLoaded } }.airTemp, 0.0)

        device.setSensor("sensor-gps_latitude", 45.1, "")
        device.setSensor("sensor-gps_longitude", 19.9, "")
        // Switching the stored location source to ESP_GPS must move the position to the device's
        // coordinates.
        runBlocking { repo.saveLocationSource("ESP_GPS") }
        await { vm.uiState.value.takeIf { it.latitude == 45.1 && it.longitude == 19.9 } }
    }

    @Test
    fun aReportMadeOfflineIsQueuedAndSentWhenTheNetworkComesBack() {
        // No modules are needed; the licence only gives the view model a key to send reports
        // under.
        runBlocking { repo.saveLicenseCache(LicenseInfo("lic-2", "K-net", "Ana", emptyList(), expiresAt = null, cachedAt = 1L)) }
        val vm = viewModel()
        await { vm.licenseInfo.value }
        // Registered after the licence is loaded. single() then requires exactly one callback on
        // the ConnectivityManager shadow.
        vm.registerNetworkCallback()
        val pending = AppDatabase.getInstance(app).pendingRiReportDao()
        val network = ShadowNetwork.newInstance(1)
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // Losing network 1 takes the view model offline, so the next report is queued in the
        // database instead of sent.
        callback.onLost(network)
        assertFalse(vm.isOnline().value)
        vm.submitRiReport("ice", 44.61, 21.01, "Led kod Smedereva")
        assertEquals("offline", await { vm.riSubmitState.value?.takeIf { it != "sending" } })
        assertEquals(1, runBlocking { pending.getPending() }.size)
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        // Capabilities that include INTERNET bring the view model back online, after which the
        // queue must drain.
        callback.onCapabilitiesChanged(network, internet)
        assertTrue(vm.isOnline().value)
        await { runBlocking { pending.getPending() }.takeIf { it.isEmpty() } }
        // Resubmitting at the same spot under K-net is refused, which shows the queued report
        // reached the server under this licence's key.
        assertEquals("already_confirmed", runBlocking { vm.riRepository.submitReport("K-net", "ice", 44.61, 21.01, "") })
        vm.unregisterNetworkCallback()
    }

    @Test
    fun theHelpAssistantAnswersOnTheLicenceHeld() {
        runBlocking { repo.saveLicenseCache(LicenseInfo("lic-h", "K-help-vm", "Marko", emptyList(), expiresAt = null, cachedAt = 1L)) }
        val vm = viewModel()
        await { vm.licenseInfo.value }
        // One question produces two messages, the question and the answer, and the server's
        // history for the licence key must hold both.
        vm.helpVM.ask("Kako da uključim nautičke karte?", isVoice = false)
        await { vm.helpVM.messages.value.takeIf { it.size == 2 } }
        assertEquals(2, runBlocking { HelpRepository(app).history("K-help-vm") }.size)
    }

    @Test
    fun theWeatherAskedForFollowsTheCountryChosenInSettings() {
        // The country is saved before the view model is created, and the view model must report
        // Croatia before any position is fed.
        runBlocking { repo.saveCountry("HR") }
        val vm = viewModel()
        await { vm.country.value.takeIf { it == Country.CROATIA } }
        feedPosition(app, vm, 45.35, 19.0)
        // Backend.requests records the requests made to it. The last river-data request for
        // latitude 45.35 must end with country=HR.
        val asked = await { Backend.requests.lastOrNull { "/api/river-data?lat=45.35" in it } }
        assertTrue(asked, asked.endsWith("country=HR"))
    }

    @Test
    fun theStartStoresTheServersSystemConfigAndTheme() {
        val vm = viewModel()
        // The API key and the theme come from the server's system config at start, and the day
        // palette's accent is checked.
        await { vm.voiceAssistant.apiKey.takeIf { it == "gemini-demo-key" } }
        assertEquals("#00597A", await { vm.themeConfig.value }.day["accent"])
    }

    @Test
    fun aNewerServerBackupIsPulledAtStart() {
        runBlocking {
            repo.saveCaptainName("Kapetan Oblak")
            // The pushed backup holds the name, which is then cleared locally.
            repo.pushBackup("K-start-pull")
            repo.saveCaptainName("")
            // This device synced last before the backup was made.
            repo.context.dataStore.edit { it[repo.LAST_SYNC_TIME_KEY] = "1" }
            repo.saveLicenseCache(LicenseInfo("lic-sp", "K-start-pull", "Marko", emptyList(), expiresAt = null, cachedAt = 1L))
        }
        viewModel()
        await { runBlocking { repo.captainNameFlow.first() }.takeIf { it == "Kapetan Oblak" } }
    }

    @Test
    fun aSonarDepthKeptAsASnapshotShowsInANewViewModelBeforeAnyReading() {
        device.depthM = 2.5
        val first = viewModel()
        first.telemetryVM.setSonarEnabled(true)
        // The first view model stores a telemetry snapshot holding the 2.5 m depth.
        await { runBlocking { repo.latestTelemetryFlow.first() }?.takeIf { it.sonarDepthM == 2.5 } }
        val store = ViewModelStore()
        // A new store and factory produce a second AppViewModel, separate from the first.
        val next = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
        // Every depth the new dashboard shows, as it shows it: the device's own state may follow at once.
        val shown = CopyOnWriteArrayList<Double>()
        // Dispatchers.Unconfined runs the collector at once on each emission, so every depth the
        // state passes through is recorded, even one a later value replaces.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { next.uiState.collect { shown += it.sonarDepthM } }
        await { shown.takeIf { 2.5 in it } }
        // Sonar is not enabled in the new view model, so the 2.5 it showed can only have come from
        // the stored snapshot.
        assertFalse(next.telemetryVM.state.value.isSonarEnabled)
        watch.cancel()
        // Clearing the store clears the second view model.
        store.clear()
    }

    @Test
    fun anotherCaptainSeesThisOneOnlineAfterTheStart() {
        runBlocking { repo.saveLicenseCache(LicenseInfo("lic-pr", "K-presence", "Ana", emptyList(), expiresAt = null, cachedAt = 1L)) }
        viewModel()
        // The server's presence for the licence key is read again until it shows online.
        await { runBlocking { repo.getPresence("K-presence") }?.takeIf { it.online } }
    }
}
