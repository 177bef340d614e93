/*
 * Receives Firebase Cloud Messaging events for the app. A rotated token is saved to shared
 * preferences and the repository, then posted to a register-fcm endpoint, trying each URL in a
 * fixed list in order. Incoming messages are sorted by their "type" data field. Log flush, log
 * config refresh and settings push types run repository work in the background and show nothing.
 * Other types pass the open-chat and RiverInfo checks before a notification is built. Each
 * background job launches its own IO coroutine and catches its own exceptions, so no error reaches
 * the messaging callback.
 */
package com.example.riverpilot

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat

import com.example.riverpilot.data.AppRepository
import com.example.riverpilot.data.PushNotificationType
import com.example.riverpilot.data.confirmFlush
import com.example.riverpilot.data.fetchLogConfig
import com.example.riverpilot.data.uploadDeviceLogs
import com.example.riverpilot.messenger.ui.ActiveChatTracker
import com.example.riverpilot.selfhealing.data.DeviceLogger
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import com.example.riverpilot.data.EndpointConfig

/**
 * FCM Firebase Messaging Service — RiverPilot
 *
 * Prima push notifikacije sa PocketBase servera.
 */
class RiverPilotFirebaseService : FirebaseMessagingService() {

    // ── FCM token rotiran od Google-a ─────────────────────────────────
    // Kada Firebase zameni token, ovaj callback se poziva SA NOVIM TOKENOM.
    // Novi token šaljemo na PocketBase preko register-fcm endpoint-a.
    override fun onNewToken(token: String) {
        // Only the first 20 characters of the token are logged.
        Log.d("RiverPilotNetwork", "FCM token refreshed: ${token.take(20)}...")
        // Snimi token lokalno / mirror-uj prefs za kasniju sinhronizaciju
        getSharedPreferences("fcm_prefs", MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .putBoolean("token_synced", false)
            .apply()

        // Pokušaj sinhronizaciju sa PocketBase-om odmah
        CoroutineScope(Dispatchers.IO).launch {
            // Runs before the network sync in the same coroutine, so the repository holds the
            // token even when every sync attempt fails.
            AppRepository(applicationContext).saveFcmToken(token)
            // Any failure inside this call leaves token_synced at the false value written just
            // above.
            syncTokenToPocketBase(token)
        }
    }

    /**
     * Šalje novi FCM token nazad na PocketBase preko /api/rp/register-fcm.
     * Koristi dual URL fallback: prvo javni URL, onda lokalni IP.
     */
    private suspend fun syncTokenToPocketBase(token: String) {
        try {
            // Dohvati license_id iz lokalnih prefs
            val licenseId = AppRepository(applicationContext).licenseCacheFlow.first()?.licenseId
            if (licenseId == null) {
                Log.d("RiverPilotNetwork", "FCM sync skipped — licenseId nije dostupan još")
                return
            }
            val json = org.json.JSONObject().apply {
                put("license_id", licenseId)
                put("fcm_token", token)
            }.toString()
            val body = json.toRequestBody("application/json".toMediaType())
            // The 10-second limit covers only connecting, so an unreachable host is abandoned
            // quickly and the next URL is tried.
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()
            val urls = listOf(
                "https://www.pilot-backend.example/pb/api/rp/register-fcm",
                "https://${EndpointConfig.LAN_HOST}:8083/pb/api/rp/register-fcm",
            )
            // The first URL that answers with a 2xx status ends the method. A non-2xx status or an
            // exception moves on to the next URL.
            for (u in urls) {
                try {
                    val req = okhttp3.Request.Builder().url(u).post(body).build()
                    val resp = client.newCall(req).execute()
                    val ok = resp.isSuccessful
                    // The response is closed before the success branch so its connection is
                    // released on every path that reaches this line.
                    resp.close()
                    if (ok) {
                        Log.d("RiverPilotNetwork", "FCM token auto-synced na PocketBase")
                        // token_synced flips to true only here, after a confirmed 2xx response.
                        getSharedPreferences("fcm_prefs", MODE_PRIVATE).edit()
                            .putBoolean("token_synced", true).apply()
                        return
                    }
                } catch (_: Exception) {
                    // continue loop na sledeći URL
                }
            }
            // Reached only when every URL failed or threw.
            Log.w("RiverPilotNetwork", "FCM token sync nije uspeo — pokušaće se pri startu app-a")
        } catch (e: Exception) {
            Log.w("RiverPilotNetwork", "FCM token sync exception: ${e.message}")
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A message with no "type" key is treated as "general"; fromId decides which
        // PushNotificationType that id maps to.
        val typeId = message.data["type"] ?: "general"
        val type   = PushNotificationType.fromId(typeId)

        Log.d("RiverPilotNetwork", "FCM received: type=$typeId")

        // FLUSH_LOGS: tih handler — ne prikazuje se notifikacija korisniku
        if (type == PushNotificationType.FLUSH_LOGS) {
            DeviceLogger.d("DeviceLogger", "FCM flush_logs primljen — pokrećem upload")
            triggerLogFlush()
            return
        }

        // REFRESH_CONFIG: tih handler — povlači novu konfiguraciju logovanja
        if (type == PushNotificationType.REFRESH_CONFIG) {
            DeviceLogger.d("DeviceLogger", "FCM refresh_config primljen — povlačim config")
            triggerConfigRefresh()
            return
        }

        // Chat poruka — ne prikazuj notifikaciju ako je chat vec otvoren
        if (type == PushNotificationType.NEW_MESSAGE || type == PushNotificationType.NEW_WARNING) {
            val fromKey = message.data["from_key"] ?: ""
            val groupId = message.data["group_id"] ?: ""
            // A group id takes priority over a sender key. When both are blank the chat counts as
            // closed and the notification is shown.
            val chatOpen = when {
                groupId.isNotBlank() -> ActiveChatTracker.isGroupChatOpen(groupId)
                fromKey.isNotBlank() -> ActiveChatTracker.isDirectChatOpen(fromKey)
                else -> false
            }
            if (chatOpen) {
                Log.d("RiverPilotNetwork", "FCM $typeId primljen ali chat je aktivan — skip notif")
                return
            }
        }

        // SETTINGS_PUSH: tih handler — admin je sacuvao nova podesavanja.
        // Mobilni povuce najnoviji backup i primeni lokalno, bez notifikacije korisniku.
        if (type == PushNotificationType.SETTINGS_PUSH) {
            Log.d("RiverPilotNetwork", "FCM settings_push primljen — primenjujem podešavanja")
            triggerSettingsPull()
            return
        }

        // RIVER_INFO_ALERT: prikaži notifikaciju samo ako je app pokrenuta
        // i mod obaveštenja nije voice-only
        if (type == PushNotificationType.RIVER_INFO_ALERT) {
            // is_app_running defaults to false, so the alert is dropped when the flag was never
            // written.
            val isAppRunning = getSharedPreferences("app_state", Context.MODE_PRIVATE)
                .getBoolean("is_app_running", false)
            if (!isAppRunning) {
                Log.d("RiverPilotNetwork", "FCM river_info_alert odbačen — app nije pokrenuta")
                return
            }
            // Provjeri voice-only mod za RiverInfo
            val riMode = getSharedPreferences("ri_prefs", Context.MODE_PRIVATE)
                .getString("ri_notification_mode", "both")
            // Only the exact value "voice" suppresses the notification; the default "both" and any
            // other value let it through.
            if (riMode == "voice") {
                Log.d("RiverPilotNetwork", "FCM river_info_alert — skip notif (voice-only mode)")
                return
            }
        }

        // Notification naslov i tekst
        val title = message.notification?.title ?: message.data["title"] ?: defaultTitle(type)
        val body  = message.notification?.body  ?: message.data["body"]  ?: ""

        showNotification(type, title, body)
    }

    /**
     * Povuče najnoviji backup sa PocketBase-a i primenjuje na lokalni device.
     * Poziva se tihim FCM-om tipa SETTINGS_PUSH.
     */
    private fun triggerSettingsPull() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repo = AppRepository(applicationContext)
                // licenseKeyFlow.first() suspends until the flow emits once, then the coroutine
                // uses that single value.
                val licenseKey = repo.licenseKeyFlow.first()
                if (licenseKey.isBlank()) {
                    Log.w("RiverPilotNetwork", "FCM settings_push: licenseKey prazan, skip")
                    return@launch
                }
                // Apart from the log line, the pullBackup result is not acted on here.
                val ok = repo.pullBackup(licenseKey)
                Log.d("RiverPilotNetwork", "FCM settings_push: pullBackup=${if (ok) "ok" else "fail"}")
            } catch (e: Exception) {
                Log.w("RiverPilotNetwork", "FCM settings_push greška: ${e.message}")
            }
        }
    }

    /**
     * Osveži konfiguraciju logovanja sa servera i, ako je flush_requested=true,
     * odmah aktivira upload logova.
     */
    private fun triggerConfigRefresh() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repo       = AppRepository(applicationContext)
                // ANDROID_ID falls back to "unknown" when Settings returns null, so fetchLogConfig
                // and the upload always receive a non-null id.
                val deviceId   = android.provider.Settings.Secure.getString(
                    contentResolver, android.provider.Settings.Secure.ANDROID_ID
                ) ?: "unknown"
                // The license key is read before the config fetch, but it is needed only for the
                // flush branch below.
                val licenseKey = repo.licenseKeyFlow.first()
                // Fetch-uj novu config od PocketBase-a i primeni lokalno
                val cfg = repo.fetchLogConfig(deviceId) ?: return@launch
                DeviceLogger.applyConfig(
                    tags          = cfg.tags,
                    minLevel      = cfg.minLevel,
                    flush         = cfg.flushRequested,
                    isCustom      = cfg.isCustom
                )
                DeviceLogger.d("DeviceLogger", "FCM config osvežen: tags=${cfg.tags} level=${cfg.minLevel}")
                // Ako je flush zatražen istovremeno — odmah uploaduj
                if (DeviceLogger.isFlushRequested && licenseKey.isNotBlank()) {
                    DeviceLogger.clearFlushFlag()
                    val ok = repo.uploadDeviceLogs(licenseKey, deviceId)
                    // confirmFlush is called only after a successful upload.
                    if (ok) repo.confirmFlush(deviceId)
                }
            } catch (e: Exception) {
                Log.w("DeviceLogger", "FCM triggerConfigRefresh: ${e.message}")
            }
        }
    }

    /**
     * Trenutno uploduje nakupljene interne logove na PocketBase.
     */
    private fun triggerLogFlush() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repo       = AppRepository(applicationContext)
                val licenseKey = repo.licenseKeyFlow.first()
                // The device id is resolved the same way as in triggerConfigRefresh, with
                // "unknown" when ANDROID_ID is null.
                val deviceId   = android.provider.Settings.Secure.getString(
                    contentResolver, android.provider.Settings.Secure.ANDROID_ID
                ) ?: "unknown"
                // Unlike the config refresh, a blank key stops the flush before any network call.
                if (licenseKey.isBlank()) {
                    DeviceLogger.w("DeviceLogger", "FCM flush: licenseKey prazan, skip")
                    return@launch
                }
                val ok = repo.uploadDeviceLogs(licenseKey, deviceId)
                if (ok) {
                    repo.confirmFlush(deviceId)
                    DeviceLogger.d("DeviceLogger", "FCM flush završen — logovi poslati")
                } else {
                    DeviceLogger.w("DeviceLogger", "FCM flush nije uspeo")
                }
            } catch (e: Exception) {
                Log.w("DeviceLogger", "FCM triggerLogFlush: ${e.message}")
            }
        }
    }

    private fun showNotification(type: PushNotificationType, title: String, body: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels are checked on every post, so the channel named by type.channelId exists with
        // the required importance if it is one of the listed ids.
        ensureChannels(nm)

        val intent = Intent(this, MainActivity::class.java).apply {
            // With SINGLE_TOP, a tap on the notification reuses MainActivity when it is already on
            // top of the stack instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so all of them share
        // one PendingIntent. FLAG_IMMUTABLE sets the mutability flag that newer Android versions
        // require.
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif = NotificationCompat.Builder(this, type.channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // The id is fixed per type. For example, ordinal 0 gives 1000, so a new message of the
        // same type replaces the earlier notification instead of adding another.
        nm.notify(type.ordinal + 1000, notif)
    }

    private fun ensureChannels(nm: NotificationManager) {
        listOf(
            Triple("riverpilot_main",      "RiverPilot obaveštenja",  NotificationManager.IMPORTANCE_HIGH),
            Triple("riverpilot_license",   "Licenca i moduli",        NotificationManager.IMPORTANCE_HIGH),
            Triple("riverpilot_updates",   "Ažuriranja aplikacije",   NotificationManager.IMPORTANCE_HIGH),
            Triple("riverpilot_weather",   "Vremenska upozorenja",    NotificationManager.IMPORTANCE_HIGH),
            Triple("riverpilot_messenger", "Kanal 77 i Privatni kanal", NotificationManager.IMPORTANCE_HIGH),
            // Kritičan kanal za "Upozorenje kapetana" — IMPORTANCE_MAX.
            // Android kanal importance je immutable dok se kanal ne obriše, pa ako postojeći
            // kanal ima nižu važnost, brišemo ga i pravimo ponovo sa traženom.
            Triple("riverpilot_warning",   "⚠️ Upozorenja kapetana",  NotificationManager.IMPORTANCE_MAX)
        ).forEach { (id, name, importance) ->
            val existing = nm.getNotificationChannel(id)
            // A channel is rebuilt only if it is missing or its importance is below the target.
            // For example, an existing warning channel at IMPORTANCE_HIGH (4) is below
            // IMPORTANCE_MAX (5), so it is deleted and recreated. Channels at or above the target
            // are left untouched.
            if (existing == null || existing.importance < importance) {
                nm.deleteNotificationChannel(id)
                nm.createNotificationChannel(NotificationChannel(id, name, importance))
            }
        }
    }

    /**
     * This is an exhaustive when over the enum, so adding a PushNotificationType constant will not
     * compile until it gets a branch here. The three silent types still need an entry even though
     * they return before a title is built.
     */
    private fun defaultTitle(type: PushNotificationType) = when (type) {
        PushNotificationType.MODULE_CHANGE  -> "RiverPilot — Licenca"
        PushNotificationType.APP_UPDATE     -> "RiverPilot — Novo ažuriranje"
        PushNotificationType.WEATHER_ALERT  -> "RiverPilot — Vreme"
        PushNotificationType.STORM_WARNING  -> "⚠️ RiverPilot — Upozorenje"
        PushNotificationType.GENERAL        -> "RiverPilot"
        PushNotificationType.CONTACT_REQUEST  -> "💬 Zahtev za kontakt"
        PushNotificationType.CONTACT_ACCEPTED -> "💬 Kontakt prihvaćen"
        PushNotificationType.GROUP_INVITE     -> "⚓ Pozivnica za Flotu"
        PushNotificationType.GROUP_JOIN_REQ   -> "⚓ Zahtev za grupu"
        PushNotificationType.GROUP_ACCEPTED   -> "⚓ Pristup odobren"
        PushNotificationType.GROUP_KICKED     -> "⚓ Uklonjeni ste iz grupe"
        PushNotificationType.NEW_MESSAGE      -> "💬 Nova poruka"
        PushNotificationType.NEW_WARNING      -> "⚠️ Upozorenje kapetana"
        PushNotificationType.RIVER_INFO_ALERT -> "⚠️ RiverInfo — Opasnost na reci"
        PushNotificationType.FLUSH_LOGS       -> "RiverPilot"      // nevidljiva, ali struktura zahteva
        PushNotificationType.REFRESH_CONFIG   -> "RiverPilot"
        PushNotificationType.SETTINGS_PUSH    -> "RiverPilot"
    }
}
