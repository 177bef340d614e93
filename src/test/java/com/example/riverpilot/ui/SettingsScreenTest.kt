package com.example.riverpilot.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.riverpilot.R
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.AppRepository
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.data.SpeedUnit
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.navigation.data.FavoriteLocation
import com.example.riverpilot.navigation.data.SavedRoute
import com.example.riverpilot.navigation.data.VoyageLog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screen on the app's view model: settings reaching where they act, the cloud backup, the changelog. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : ScreenTest() {

    private fun open() = compose.setContent { RpTheme { SettingsScreen(vm, {}, {}, {}, {}, {}, {}, {}, {}) } }

    private fun shown(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Clicks [text] once the screen shows it. */
    private fun click(text: String) {
        await { shown(text).takeIf { it } }
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    @Test
    fun speedUnitAndBrokerPortChangedOnTheScreenReachTheDashboardAndTheBroker() {
        val (broker, port) = startBroker()
        val boat = MqttClient("tcp://127.0.0.1:$port", "settings-boat", MemoryPersistence()).apply { connect() }
        boat.publish("zorya-core/sensor/battery_voltage/state", "13.1".toByteArray(), 1, true)
        vm
        awaitSystemConfig(repo)
        saveWhileRunning {
            repo.saveUnit("KNOTS")
            repo.saveMqttHost("127.0.0.1")
            repo.saveMqttPort("1")
            repo.saveMqttUser("")
            repo.saveMqttPass("")
            repo.saveMqttTopic("zorya-core/#")
            repo.saveBatterySource("MQTT_BROKER")
        }
        open()
        click("km/h")
        await { vm.uiState.value.takeIf { it.speedUnit == SpeedUnit.KMH } }

        compose.onNodeWithText(app.getString(R.string.mqtt_port_label)).performScrollTo().performTextReplacement("$port")
        await { vm.uiState.value.takeIf { it.voltage == 13.1 } }
        assertEquals("$port", runBlocking { repo.mqttPortFlow.first() })
        boat.disconnect()
        broker.stopServer()
    }

    @Test
    fun aBackupPushedFromTheScreenIsPulledBackOnAnEmptiedDevice() {
        runBlocking {
            repo.saveLicenseCache(LicenseInfo("lic-sb", "K-settings-backup", "Marko", listOf(AppModule.CLOUD_BACKUP), expiresAt = null, cachedAt = 1L))
            repo.saveCaptainName("Kapetan Rezerva")
            repo.replaceVoyageLogs(listOf(VoyageLog(id = 501, name = "Plovidba rezerva")))
            repo.replaceSavedRoutes(listOf(SavedRoute(id = 502, name = "Ruta rezerva")))
            repo.replaceFavoriteLocations(listOf(FavoriteLocation(id = 503, name = "Sidrište rezerva")))
        }
        open()
        click("Pošalji u oblak")
        await { shown("Sinhronizacija uspela").takeIf { it } }

        val fresh = AppRepository(app)
        runBlocking {
            fresh.saveCaptainName("")
            fresh.replaceVoyageLogs(emptyList())
            fresh.replaceSavedRoutes(emptyList())
            fresh.replaceFavoriteLocations(emptyList())
        }
        click("Preuzmi iz oblaka")
        await { runBlocking { fresh.captainNameFlow.first() }.takeIf { it == "Kapetan Rezerva" } }
        runBlocking {
            assertEquals(listOf("Plovidba rezerva"), fresh.voyageLogsFlow.first().map { it.name })
            assertEquals(listOf("Ruta rezerva"), fresh.savedRoutesFlow.first().map { it.name })
            assertEquals(listOf("Sidrište rezerva"), fresh.favoriteLocationsFlow.first().map { it.name })
        }
    }

    @Test
    fun theScreenButtonsFollowTheLicencesModules() {
        runBlocking { repo.saveLicenseCache(LicenseInfo("lic-sm", "K-settings-modules", "Mila", listOf(AppModule.ROUTE_PLANNING), expiresAt = null, cachedAt = 1L)) }
        open()
        // The route planner's button shows once the cached licence has loaded.
        await { shown("Planer rute").takeIf { it } }
        val buttons = listOf("Statistika", "Istorija baterije", "Baterija", "Planer rute", "Privatni kanal (SOS)", "Kanal 77 grupe", "Kanal 77")
        assertEquals(listOf(true, true, false, true, false, false, false), buttons.map(::shown))
    }

    @Test
    fun theChangelogOpensFromSettingsWithTheServersEntries() {
        open()
        click(app.getString(R.string.changelog_title))
        await { shown("v 2.0.1").takeIf { it } }
        await { shown("v 2.0.0").takeIf { it } }
        await { shown("Brže učitavanje karata").takeIf { it } }
    }
}
