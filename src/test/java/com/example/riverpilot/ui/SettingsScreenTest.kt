/*
 * Drives the settings screen over the shared view model. Edits must reach the repository and the
 * parts of the app that act on them: the speed unit and broker port on the dashboard state, and IP
 * and depth validation. The suite also covers the cloud backup round trip, module-gated buttons
 * and the changelog. `open` composes the screen with no-op navigation callbacks. `shown` searches
 * the unmerged tree. `click` waits until its text shows, then scrolls to it and clicks.
 */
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

/** The settings screen on the app's view model: settings checked and reaching where they act, the cloud backup, the changelog. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : ScreenTest() {

    private fun open() = compose.setContent { RpTheme { SettingsScreen(vm, {}, {}, {}, {}, {}, {}, {}, {}) } }

    /**
     * `useUnmergedTree` also finds text inside nodes that are merged for semantics, such as button
     * labels.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Clicks [text] once the screen shows it. */
    private fun click(text: String) {
        await { shown(text).takeIf { it } }
        // `performScrollTo` is needed because the entry may lie below the visible part of the
        // scrolling screen.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    @Test
    fun speedUnitAndABrokerPortSavedAndConnectedOnTheScreenReachTheDashboardAndTheBroker() {
        val (broker, port) = startBroker()
        val boat = MqttClient("tcp://127.0.0.1:$port", "settings-boat", MemoryPersistence()).apply { connect() }
        // Published as retained with QoS 1 before the app connects, so the broker delivers it on
        // the app's subscription to `zorya-core/#`.
        boat.publish("zorya-core/sensor/battery_voltage/state", "13.1".toByteArray(), 1, true)
        vm
        awaitSystemConfig(repo)
        // The stored port is 1, not the broker's. The voltage can only arrive after the screen
        // saves the real port.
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
        // `km/h` replaces the stored `KNOTS`, and the view model's unit must follow.
        click("km/h")
        await { vm.uiState.value.takeIf { it.speedUnit == SpeedUnit.KMH } }

        compose.onNodeWithText(app.getString(R.string.mqtt_port_label)).performScrollTo().performTextReplacement("$port")
        click(app.getString(R.string.save_connect))
        // A voltage of 13.1 proves the app connected to the broker on the typed port. The saved
        // port is then read back.
        await { vm.uiState.value.takeIf { it.voltage == 13.1 } }
        assertEquals("$port", runBlocking { repo.mqttPortFlow.first() })
        boat.disconnect()
        broker.stopServer()
    }

    @Test
    fun addressesAndADepthThatAreNoneShowTheirMessagesAndTheStoredOnesStay() {
        open()
        // The fields show the stored values before they are typed over.
        await { compose.onAllNodesWithText(device.address).fetchSemanticsNodes().size.takeIf { it == 2 } }
        await { shown("1.2").takeIf { it } }
        val ip = app.getString(R.string.esp32_ip_label)
        val sonarIp = app.getString(R.string.sonar_ip_label)
        val invalid = app.getString(R.string.ip_invalid)
        compose.onNodeWithText(ip).performScrollTo().performTextReplacement("10.0 .0.5")
        compose.onNodeWithText(sonarIp).performScrollTo().performTextReplacement("10.0.0.300")
        click(app.getString(R.string.save_connect))
        await { compose.onAllNodesWithText(invalid, useUnmergedTree = true).fetchSemanticsNodes().size.takeIf { it == 2 } }
        // An empty sonar address gets the enter-IP message instead of the invalid one.
        compose.onNodeWithText(sonarIp).performScrollTo().performTextReplacement("")
        click(app.getString(R.string.save_connect))
        await { shown(app.getString(R.string.enter_ip)).takeIf { it } }
        // A depth of 0 shows the invalid-depth message as soon as it is typed.
        compose.onNodeWithText(app.getString(R.string.sonar_critical_depth_label)).performScrollTo().performTextReplacement("0")
        await { shown(app.getString(R.string.sonar_critical_depth_invalid)).takeIf { it } }
        // None of the rejected inputs replaced the stored values.
        runBlocking {
            assertEquals(device.address, repo.espIpFlow.first())
            assertEquals(device.address, repo.sonarIpFlow.first())
            assertEquals(1.2, repo.criticalDepthFlow.first(), 0.0)
        }
    }

    @Test
    fun aBackupPushedFromTheScreenIsPulledBackOnAnEmptiedDevice() {
        runBlocking {
            // The licence carries `CLOUD_BACKUP`, and each store holds one named entry to push.
            repo.saveLicenseCache(LicenseInfo("lic-sb", "K-settings-backup", "Marko", listOf(AppModule.CLOUD_BACKUP), expiresAt = null, cachedAt = 1L))
            repo.saveCaptainName("Kapetan Rezerva")
            repo.replaceVoyageLogs(listOf(VoyageLog(id = 501, name = "Plovidba rezerva")))
            repo.replaceSavedRoutes(listOf(SavedRoute(id = 502, name = "Ruta rezerva")))
            repo.replaceFavoriteLocations(listOf(FavoriteLocation(id = 503, name = "Sidrište rezerva")))
        }
        open()
        click("Pošalji u oblak")
        await { shown("Sinhronizacija uspela").takeIf { it } }

        // `fresh` reads the same app storage. Emptying it means anything that comes back after the
        // pull must come from the server.
        val fresh = AppRepository(app)
        runBlocking {
            fresh.saveCaptainName("")
            fresh.replaceVoyageLogs(emptyList())
            fresh.replaceSavedRoutes(emptyList())
            fresh.replaceFavoriteLocations(emptyList())
        }
        click("Preuzmi iz oblaka")
        // The pull writes the settings, then the voyages, routes and favourites, in that order.
        await { runBlocking { fresh.favoriteLocationsFlow.first() }.takeIf { it.isNotEmpty() } }
        runBlocking {
            assertEquals("Kapetan Rezerva", fresh.captainNameFlow.first())
            assertEquals(listOf("Plovidba rezerva"), fresh.voyageLogsFlow.first().map { it.name })
            assertEquals(listOf("Ruta rezerva"), fresh.savedRoutesFlow.first().map { it.name })
            assertEquals(listOf("Sidrište rezerva"), fresh.favoriteLocationsFlow.first().map { it.name })
        }
    }

    @Test
    fun theScreenButtonsFollowTheLicencesModules() {
        // The licence carries only `ROUTE_PLANNING`.
        runBlocking { repo.saveLicenseCache(LicenseInfo("lic-sm", "K-settings-modules", "Mila", listOf(AppModule.ROUTE_PLANNING), expiresAt = null, cachedAt = 1L)) }
        open()
        // The route planner's button shows once the cached licence has loaded.
        await { shown("Planer rute").takeIf { it } }
        val buttons = listOf("Statistika", "Istorija baterije", "Baterija", "Planer rute", "Privatni kanal (SOS)", "Kanal 77 grupe", "Kanal 77")
        // Statistika and Istorija baterije show under this licence, and Planer rute shows through
        // its module. Baterija and the three channel buttons stay hidden.
        assertEquals(listOf(true, true, false, true, false, false, false), buttons.map(::shown))
    }

    @Test
    fun theChangelogOpensFromSettingsWithTheServersEntries() {
        open()
        click(app.getString(R.string.changelog_title))
        // Both server entries and an entry's text must appear after the changelog opens.
        await { shown("v 2.0.1").takeIf { it } }
        await { shown("v 2.0.0").takeIf { it } }
        await { shown("Brže učitavanje karata").takeIf { it } }
    }
}
