/*
 * Records one app run as a remote record on a PocketBase server. startSession gathers device,
 * network and settings data and sets a running flag in shared preferences. It then POSTs the
 * record asynchronously and keeps the returned id. Between start and end, the mark and track calls
 * collect feature flags and visited screens in memory. endSession clears the flag, computes the
 * duration and PATCHes the record with the stored id, or waits for the pending start request to
 * supply one. Both requests try the URLs in baseUrls in order and stop at the first that succeeds.
 */
package com.example.riverpilot.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Tracks each app run and uploads a session record to PocketBase.
 * Collection: app_sessions
 *
 * Feature flags (markSonarUsed etc.) are sent with the record when the session ends.
 */
class AppSessionManager(private val context: Context) {

    /**
     * Start and end requests run as coroutines on this IO-dispatcher scope, so startSession and
     * endSession return without waiting on the network.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val gson  = Gson()
    /**
     * These timeouts apply to each attempt, so a request that fails on every URL can take several
     * times these limits before giving up.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * An empty value means no session is active; isSessionActive and the guard in endSession rely
     * on this. It is volatile because the start coroutine reads it on an IO thread to compare
     * against its captured uuid.
     */
    @Volatile private var sessionUuid = ""
    private var startedAt     = 0L
    /**
     * Written by the start coroutine on an IO thread and read by endSession on the caller's
     * thread; it stays empty until the POST returns an id.
     */
    @Volatile private var pbRecordId  = ""   // PocketBase record id after start
    /**
     * The pending POST from the latest start; endSession awaits it when pbRecordId is still empty.
     */
    private var startRequest: Deferred<String>? = null

    // Feature flags
    private var sonarUsed    = false
    private var voiceUsed    = false
    private var routePlanned = false
    /**
     * Duplicate routes are stored once; endSession sends the set as a JSON array string.
     */
    private val visitedScreens = mutableSetOf<String>()

    /**
     * Calling this again before endSession replaces the session state, and the earlier request's
     * id is dropped by the uuid check below.
     */
    fun startSession(
        licenseKey: String,
        appVersion: String,
        buildNumber: Int,
        language: String,
        speedUnit: String,
        mapSource: String,
        telemetrySource: String
    ) {
        sessionUuid = UUID.randomUUID().toString()
        startedAt   = System.currentTimeMillis()

        // Persist is_app_running
        context.getSharedPreferences("app_state", Context.MODE_PRIVATE)
            .edit().putBoolean("is_app_running", true).apply()

        // Reset so flags from an earlier run in the same instance don't leak into this session's
        // end report.
        sonarUsed    = false
        voiceUsed    = false
        routePlanned = false
        visitedScreens.clear()

        val device = collectDeviceInfo()
        val net    = collectNetworkInfo()

        // The flags are sent as false and screens_visited as the string "[]"; endSession later
        // overwrites them with the real values in the same shapes.
        val body = mapOf(
            "session_uuid"     to sessionUuid,
            "license_key"      to licenseKey,
            "app_version"      to appVersion,
            "build_number"     to buildNumber,
            "started_at"       to startedAt,
            "device_model"     to device.model,
            "device_brand"     to device.brand,
            "android_api"      to device.apiLevel,
            "android_version"  to device.androidVersion,
            "is_tablet"        to device.isTablet,
            "screen_width_px"  to device.widthPx,
            "screen_height_px" to device.heightPx,
            "screen_density_dpi" to device.densityDpi,
            "network_type"     to net.type,
            "network_subtype"  to net.subtype,
            "language"         to language,
            "speed_unit"       to speedUnit,
            "map_source"       to mapSource,
            "telemetry_source" to telemetrySource,
            "sonar_used"       to false,
            "voice_used"       to false,
            "route_planned"    to false,
            "screens_visited"  to "[]",
            "crash_count"      to 0
        )

        // The local copy is needed because sessionUuid changes when endSession clears it or a new
        // start replaces it. In either case the comparison fails and the late id is not stored.
        val uuid = sessionUuid
        // The id is kept only while this session runs; an end that comes first awaits the request.
        startRequest = scope.async { pushSessionStart(body).also { if (sessionUuid == uuid) pbRecordId = it } }
    }

    fun endSession() {
        // Does nothing when no session is active, so a second call right after the first sends no
        // extra PATCH.
        if (sessionUuid.isEmpty()) return
        context.getSharedPreferences("app_state", Context.MODE_PRIVATE)
            .edit().putBoolean("is_app_running", false).apply()

        // Example: started at 1,000 ms and ended at 62,500 ms gives 61 s, since integer division
        // truncates. A clock set backward gives 0 instead of a negative number.
        val durationSec = ((System.currentTimeMillis() - startedAt) / 1000).coerceAtLeast(0)
        val body = mapOf(
            "ended_at"         to System.currentTimeMillis(),
            "duration_seconds" to durationSec,
            "sonar_used"       to sonarUsed,
            "voice_used"       to voiceUsed,
            "route_planned"    to routePlanned,
            "screens_visited"  to gson.toJson(visitedScreens.toList())
        )
        // Snapshots are taken before the fields are cleared, so the coroutine uses this session's
        // id and request even if a new session starts at once.
        val recId  = pbRecordId
        val start = startRequest
        sessionUuid  = ""
        pbRecordId   = ""
        // If the start POST has not stored an id yet, this awaits its Deferred. An empty result,
        // meaning every URL failed, makes pushSessionEnd return without sending anything.
        scope.launch { pushSessionEnd(body, recId.ifEmpty { start?.await().orEmpty() }) }
    }

    fun trackScreen(route: String) { visitedScreens.add(route) }
    fun markSonarUsed()    { sonarUsed    = true }
    fun markVoiceUsed()    { voiceUsed    = true }
    fun markRoutePlanned() { routePlanned = true }
    val isSessionActive: Boolean get() = sessionUuid.isNotEmpty()

    // ─────────────── PocketBase ───────────────

    private val baseUrls = listOf(
        "https://sessions.riverpilot.example/pb/api/collections/app_sessions/records",
        "https://${EndpointConfig.SESSIONS_LAN_HOST}:8083/pb/api/collections/app_sessions/records"
    )

    /**
     * Returns the "id" field from the first response whose body parses as JSON and contains it, or
     * "" if no URL gives one. The HTTP status is not checked here, only the body.
     */
    private fun pushSessionStart(body: Map<String, Any>): String {
        try {
            val jsonBytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
            val mediaType = "application/json".toMediaType()
            for (url in baseUrls) {
                try {
                    // Use POST /records for record creation
                    val resp = client.newCall(
                        Request.Builder().url(url)
                            .post(jsonBytes.toRequestBody(mediaType))
                            .build()
                    ).execute()
                    val raw = resp.body?.string() ?: continue
                    resp.close()
                    val obj = try {
                        gson.fromJson(raw, JsonObject::class.java)
                    } catch (e: Exception) {
                        null
                    }
                    // A body that is not JSON or has no "id" moves on to the next URL.
                    val id = obj?.get("id")?.asString ?: continue
                    Log.d("RiverPilotSession", "Session started: $id")
                    return id
                } catch (e: Exception) {
                    // continue to next URL
                }
            }
        } catch (e: Exception) {
            Log.e("RiverPilotSession", "startSession failed: ${e.message}")
        }
        // An empty string tells both the id assignment in startSession and the fallback in
        // endSession that the start failed.
        return ""
    }

    private fun pushSessionEnd(body: Map<String, Any>, recordId: String) {
        if (recordId.isEmpty()) return
        try {
            val jsonBytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
            // Each base is made to end in exactly one slash, so ".../records" plus the id becomes
            // ".../records/<id>".
            for (base in baseUrls.map { it.removeSuffix("/") + "/" }) {
                try {
                    val url = base + recordId
                    val resp = client.newCall(
                        Request.Builder().url(url)
                            .patch(jsonBytes.toRequestBody("application/json".toMediaType()))
                            .build()
                    ).execute()
                    resp.close()
                    // A response outside the 2xx range falls through to the next URL; the first
                    // success ends the loop.
                    if (!resp.isSuccessful) continue
                    Log.d("RiverPilotSession", "Session ended: $recordId")
                    return
                } catch (e: Exception) {
                    // continue to next URL
                }
            }
        } catch (e: Exception) {
            Log.e("RiverPilotSession", "endSession failed: ${e.message}")
        }
    }

    // ─────────────── Info collectors ───────────────

    internal data class DeviceInfo(
        val model: String,
        val brand: String,
        val apiLevel: Int,
        val androidVersion: String,
        val isTablet: Boolean,
        val widthPx: Int,
        val heightPx: Int,
        val densityDpi: Int
    )

    internal fun collectDeviceInfo(): DeviceInfo {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(dm)
        val w = dm.widthPixels
        val h = dm.heightPixels
        // smallest width in dp ≥ 600 → tablet
        val smallestDp = min(w, h) / dm.density
        return DeviceInfo(
            model          = Build.MODEL,
            brand          = Build.MANUFACTURER,
            apiLevel       = Build.VERSION.SDK_INT,
            androidVersion = Build.VERSION.RELEASE,
            isTablet       = smallestDp >= 600,
            widthPx        = w,
            heightPx       = h,
            densityDpi     = dm.densityDpi
        )
    }

    private data class NetInfo(val type: String, val subtype: String)

    private fun collectNetworkInfo(): NetInfo {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return NetInfo("NONE", "")
        val caps    = cm.getNetworkCapabilities(network) ?: return NetInfo("NONE", "")
        /**
         * Branch order decides the result when a network has more than one transport: Wi-Fi is
         * checked before Ethernet, and Ethernet before cellular.
         */
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)     -> NetInfo("WIFI", "")
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetInfo("ETHERNET", "")
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                // The subtype is estimated from the reported downstream bandwidth, not the radio
                // type. Example: 12,000 kbps gives "4G_LTE" and 25,000 kbps gives "5G".
                val kbps = caps.linkDownstreamBandwidthKbps
                val subtype = when {
                    kbps >= 20_000 -> "5G"
                    kbps >= 5_000  -> "4G_LTE"
                    else           -> "3G_OR_LESS"
                }
                NetInfo("MOBILE", subtype)
            }
            else -> NetInfo("OTHER", "")
        }
    }
}
