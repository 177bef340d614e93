package com.example.riverpilot.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AppRepository(
    private val context: Context,
    internal val VOYAGE_LOGS_KEY: Preferences.Key<String>,
    internal val CAPTAIN_NAME_KEY: Preferences.Key<String>,
    internal val VESSEL_NAME_KEY: Preferences.Key<String>,
    internal val FCM_TOKEN_KEY: Preferences.Key<String>,
    internal val gson: Gson,
    private val apiClient: OkHttpClient
) {

    // ── UUID dedup ────────────────────────────────────────────────────────────

    /** Dodeli UUID plovidbi ako ga nema i spremi ga u lokalnu bazu. Vraca log s uuid-om. */
    suspend fun ensureVoyageUuid(log: com.example.riverpilot.navigation.data.VoyageLog): com.example.riverpilot.navigation.data.VoyageLog {
        if (!log.uuid.isNullOrBlank()) return log
        val newUuid = java.util.UUID.randomUUID().toString()
        context.dataStore.edit { prefs ->
            val logs: List<com.example.riverpilot.navigation.data.VoyageLog> = try {
                gson.fromJson(
                    prefs[VOYAGE_LOGS_KEY] ?: "[]",
                    object : TypeToken<List<com.example.riverpilot.navigation.data.VoyageLog>>() {}.type
                ) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            prefs[VOYAGE_LOGS_KEY] = gson.toJson(logs.map {
                if (it.id == log.id) it.copy(uuid = newUuid) else it
            })
        }
        Log.d("RiverPilotNetwork", "ensureVoyageUuid: assigned uuid=$newUuid to id=${log.id}")
        return log.copy(uuid = newUuid)
    }

    /** Zapisi u lokalnu bazu da je plovidba uspjesno sinkronizirana sa serverom. */
    suspend fun updateVoyageSyncedAt(id: Long, syncedAt: String) {
        context.dataStore.edit { prefs ->
            val logs: List<com.example.riverpilot.navigation.data.VoyageLog> = try {
                gson.fromJson(
                    prefs[VOYAGE_LOGS_KEY] ?: "[]",
                    object : TypeToken<List<com.example.riverpilot.navigation.data.VoyageLog>>() {}.type
                ) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            prefs[VOYAGE_LOGS_KEY] = gson.toJson(logs.map {
                if (it.id == id) it.copy(syncedAt = syncedAt) else it
            })
        }
    }

    // ── Vessel State — salji vlastitu poziciju (UPSERT) ──────────────────────
    // Koristi collection 'vessel_state'.
    // Jedan zapis po licenci — PATCH za update, POST za novi.
    // Pokusava: 1) prod PB, 2) lokalni PB fallback.

    suspend fun syncVesselState(
        licenseKey: String,
        lat: Double, lon: Double, sog: Double, heading: Float,
        soc: Double, sonarDepth: Double,
        isVoyageActive: Boolean,
        destination: String,
        distanceKm: Double
    ) = withContext(Dispatchers.IO) {
        val prefs = context.dataStore.data.first()
        val fcmToken = prefs[FCM_TOKEN_KEY] ?: ""
        val vesselName = prefs[VESSEL_NAME_KEY] ?: ""
        val captainName = prefs[CAPTAIN_NAME_KEY] ?: ""
        val isAppRunning = context.getSharedPreferences("app_state", android.content.Context.MODE_PRIVATE)
            .getBoolean("is_app_running", false)

        val body = gson.toJson(mapOf(
            "license_id"                 to licenseKey,
            "lat"                        to lat,
            "lon"                        to lon,
            "sog"                        to sog,
            "heading"                    to heading,
            "soc"                        to soc,
            "sonar_depth"                to sonarDepth,
            "is_voyage_active"           to isVoyageActive,
            "planned_destination"        to destination,
            "distance_to_destination_km" to distanceKm,
            "fcm_token"                  to fcmToken,
            "vessel_name"                to vesselName,
            "captain_name"               to captainName,
            "is_app_running"             to isAppRunning
        )).toByteArray().toRequestBody("application/json".toMediaType())

        // 1) Prod PB, 2) lokalni PB fallback
        val endpoints = listOf("https://www.riverpilot.example/pb", "http://192.168.1.200:8083/pb")
        for (baseUrl in endpoints) {
            try {
                // Traži postojeći zapis za ovu licencu (UPSERT)
                val safeLicense = licenseKey.replace("\\", "\\\\").replace("'", "\\'")
                val filterKey = java.net.URLEncoder.encode("(license_id='$safeLicense')", "UTF-8")
                val filterUrl = "$baseUrl/api/collections/vessel_state/records?filter=$filterKey&perPage=1"
                val listResp  = apiClient.newCall(Request.Builder().url(filterUrl).get().build()).execute()
                val listRaw   = listResp.body?.string() ?: continue; listResp.close()
                val findObj = gson.fromJson(listRaw, com.google.gson.JsonObject::class.java) ?: continue
                val arr = findObj.getAsJsonArray("items")
                val existingId = if (arr != null && arr.size() > 0) arr[0].asJsonObject.get("id")?.asString else null

                val resp = if (existingId != null) {
                    apiClient.newCall(Request.Builder().url("$baseUrl/api/collections/vessel_state/records/$existingId").patch(body).build()).execute()
                } else {
                    apiClient.newCall(Request.Builder().url("$baseUrl/api/collections/vessel_state/records").post(body).build()).execute()
                }
                val raw = resp.body?.string() ?: continue; resp.close()
                val id = runCatching { gson.fromJson(raw, com.google.gson.JsonObject::class.java).get("id")?.asString }.getOrNull()
                if (!id.isNullOrBlank()) {
                    Log.d("RiverPilotNetwork", "syncVesselState: OK voyage=$isVoyageActive sog=$sog")
                    return@withContext
                }
            } catch (_: Exception) { /* probaj sljedeci */ }
        }
        Log.w("RiverPilotNetwork", "syncVesselState: all endpoints failed")
        com.example.riverpilot.selfhealing.data.CrashHandler.logError("syncVesselState", "Vessel state sync pao — svi endpointi nedostupni")
    }

    // ── Ruta & Analitika ─────────────────────────────────────────────────────

    suspend fun pushRouteAnalytics(
        licenseKey: String,
        route: com.example.riverpilot.navigation.data.SavedRoute
    ) {
        withContext(Dispatchers.IO) {
            pushRouteAnalyticsRequest(route, licenseKey)
        }
    }

    // ── Changelog ──────────────────────────────────────────────────────────────

    suspend fun fetchChangelog(): List<ChangelogEntry> = withContext(Dispatchers.IO) {
        for (url in listOf("https://www.riverpilot.example/changelog.json", "http://192.168.1.200:8083/changelog.json")) {
            try {
                val response = apiClient.newCall(Request.Builder().url(url).build()).execute()
                val body = response.body?.string() ?: continue
                response.close()
                val entries = gson.fromJson<List<ChangelogEntry>>(
                    body, object : TypeToken<List<ChangelogEntry>>() {}.type
                )
                if (entries != null) return@withContext entries
            } catch (_: Exception) {
                // Pokusaj sljedeci endpoint
            }
        }
        emptyList()
    }


}

// ── Data klase ────────────────────────────────────────────────────────────────

data class ChangelogEntry(
    val version_code: Int = 0,
    val version: String = "",
    val date: String = "",
    val changes: List<String> = emptyList()
)
