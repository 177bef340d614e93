/*
 * Tests RiverPilotFirebaseService by calling onNewToken and onMessageReceived directly on a
 * service built through Robolectric's lifecycle. It then checks the effects in the backend's
 * recorded maps, the repository's flows and the shadow notification manager. Backend.start runs
 * before each test. Each test writes the licence or key the service reads before calling the
 * service.
 */
package com.example.riverpilot

import android.app.Application
import android.app.NotificationManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.example.riverpilot.data.AppRepository
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.messenger.ui.ActiveChatTracker
import com.example.riverpilot.messenger.ui.ChatType
import com.example.riverpilot.selfhealing.data.DeviceLogger
import com.example.riverpilot.ui.await
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/** The push service as Android starts it, handed tokens and messages as FCM delivers them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RiverPilotFirebaseServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repo = AppRepository(app)
    private val service = Robolectric.buildService(RiverPilotFirebaseService::class.java).create().get()

    @Before
    fun startBackend() = Backend.start()

    @Test
    fun newTokenIsRegisteredForTheCachedLicence() = runBlocking<Unit> {
        // The licence id is L-push and its key is K-push. The token is expected under the id.
        repo.saveLicenseCache(LicenseInfo("L-push", "K-push", "Kapetan", emptyList(), expiresAt = null, cachedAt = System.currentTimeMillis()))
        service.onNewToken("fcm-push-licensed")
        assertEquals("fcm-push-licensed", await { Backend.fcmTokens["L-push"] })
    }

    @Test
    fun newTokenWithoutLicenceIsKeptUnsent() = runBlocking<Unit> {
        repo.clearLicenseCache()
        service.onNewToken("fcm-push-unsent")
        // The token is stored locally even without a licence. The test waits for it there before
        // checking that the backend has no copy.
        await { runBlocking { repo.fcmTokenFlow.first() }.takeIf { it == "fcm-push-unsent" } }
        assertFalse(Backend.fcmTokens.containsValue("fcm-push-unsent"))
    }

    @Test
    fun chatMessageIsNotifiedOnlyWhenItsChatIsClosed() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The tracker is global, so entering this chat marks it open for the service.
        ActiveChatTracker.enter(ChatType.DIRECT, "K-push-open")
        service.onMessageReceived(RemoteMessage(mapOf("type" to "new_message", "from_key" to "K-push-open", "body" to "Ahoj")))
        assertEquals(0, notifications.allNotifications.size)

        // The tracker still has K-push-open open when this message arrives, so only the sender's
        // key differs from the first message.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "new_message", "from_key" to "K-push-closed", "body" to "Ahoj")))
        // Leaving resets the global tracker before the check, so later tests start with no chat
        // open.
        ActiveChatTracker.leave()
        assertEquals(listOf("riverpilot_messenger"), notifications.allNotifications.map { it.channelId })
    }

    @Test
    fun settingsPushPullsTheBackupIntoLocalSettings() = runBlocking<Unit> {
        repo.saveLicenseKey("K-push-settings")
        repo.saveCaptainName("Petar sa obale")
        // The backup holds the first name; the local name is then changed so the push has
        // something to restore.
        repo.pushBackup("K-push-settings")
        repo.saveCaptainName("Neko drugi")
        service.onMessageReceived(RemoteMessage(mapOf("type" to "settings_push")))
        await<String> { runBlocking { repo.captainNameFlow.first() }.takeIf { it == "Petar sa obale" } }
    }

    @Test
    fun flushLogsPushUploadsTheDeviceLog() = runBlocking<Unit> {
        repo.saveLicenseKey("K-push-logs")
        // Fixing ANDROID_ID makes the upload land under a known device id in the backend's log
        // map.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-push-logs")
        DeviceLogger.w("BmsReconnect", "SSE prekinut na pristaništu")
        service.onMessageReceived(RemoteMessage(mapOf("type" to "flush_logs")))
        val uploaded = await { Backend.deviceLogs["device-push-logs"] }
        assertTrue(uploaded.any { it["msg"].asString == "SSE prekinut na pristaništu" })
        // The flush is also reported done for this device, after the upload.
        await<String> { "device-push-logs".takeIf { it in Backend.flushDone } }
    }
}
