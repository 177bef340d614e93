package com.example.riverpilot.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import com.example.riverpilot.navigation.data.FavoriteLocation
import com.example.riverpilot.navigation.data.GpsPoint
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.Request

// DataStore preference reads and writes for favourites, GPS points, panel layout,
// IP addresses, theme and language, and the remote theme fetch.
class AppRepository(private val context: Context) {

    suspend fun saveIp(ip: String) {
        // IP_KEY always takes the value, even when blank.
        context.dataStore.edit { prefs ->
            prefs[IP_KEY] = ip
            // Any non-blank address other than 192.168.4.1 is also kept as the LAN address
            if (ip.isNotBlank() && ip.trim() != "192.168.4.1") {
                prefs[LAN_IP_KEY] = ip
            }
        }
    }

    suspend fun saveSonarIp(ip: String) { context.dataStore.edit { it[SONAR_IP_KEY] = ip } }

    suspend fun saveCriticalDepth(depth: Double) {
        // Stored as text, so readers must parse it back to Double.
        context.dataStore.edit { it[CRITICAL_DEPTH_KEY] = depth.toString() }
    }

    suspend fun saveLanguage(langCode: String) { context.dataStore.edit { it[LANG_KEY] = langCode } }
    suspend fun saveThemeMode(mode: String)    { context.dataStore.edit { it[THEME_MODE_KEY] = mode } }
    suspend fun saveThemeConfigCache(json: String) { context.dataStore.edit { it[THEME_CONFIG_KEY] = json } }

    suspend fun getPointsForSession(sessionId: Long): List<GpsPoint> =
        withContext(Dispatchers.IO) {
            // Any read or parse failure is logged and yields an empty list rather than throwing to
            // the caller.
            try {
                val prefs = context.dataStore.data.first()
                val json = prefs[POINTS_KEY] ?: return@withContext emptyList()
                val type = object : TypeToken<List<GpsPoint>>() {}.type
                val allPoints: List<GpsPoint> = gson.fromJson(json, type) ?: emptyList()
                // All points share one stored list, so each call parses every session and keeps
                // only the matching sessionId.
                allPoints.filter { it.sessionId == sessionId }
            } catch (e: Exception) {
                Log.e("BMS_DEBUG", "GetPoints Error: ${e.message}")
                emptyList()
            }
        }

    suspend fun savePanelConfig(config: PanelConfig) {
        context.dataStore.edit { it[PANEL_CONFIG_KEY] = gson.toJson(config) }
    }

    // ── Favourite Locations ────────────────────────────────────────────────────

    suspend fun deleteFavoriteLocation(id: Long) {
        context.dataStore.edit { prefs ->
            val json = prefs[FAVORITES_KEY] ?: "[]"
            val type = object : TypeToken<List<FavoriteLocation>>() {}.type
            // Unreadable stored JSON is treated as an empty list, so a delete then overwrites the
            // key with "[]".
            val list = try {
                (gson.fromJson<List<FavoriteLocation>>(json, type) ?: emptyList())
            } catch (e: Exception) { emptyList() }.toMutableList()
            list.removeAll { it.id == id }
            prefs[FAVORITES_KEY] = gson.toJson(list)
        }
    }

    suspend fun fetchThemeConfig(): String? = withContext(Dispatchers.IO) {
        // URLs are tried in order, so the first one that answers with a JSON object wins over the
        // rest.
        val urls = listOf(
            "https://www.theme-host.example/api/theme-config",
            "http://192.168.1.200:8083/api/theme-config"
        )
        for (url in urls) {
            try {
                val resp = apiClient.newCall(Request.Builder().url(url).get().build()).execute()
                // A missing body skips to the next URL before close runs.
                val raw  = resp.body?.string() ?: continue
                resp.close()
                // Only a body whose trimmed text starts with "{" is returned; any other response
                // falls through to the next URL, and null means no URL gave one.
                if (raw.trimStart().startsWith("{")) return@withContext raw
            } catch (_: Exception) { /* try next */ }
        }
        null
    }
}
