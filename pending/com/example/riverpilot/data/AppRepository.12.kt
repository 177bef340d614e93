package com.example.riverpilot.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.riverpilot.navigation.data.SavedRoute
import com.example.riverpilot.navigation.data.VoyageLog
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppRepository(private val context: Context) {
    private val gson = Gson()

    private val IP_KEY = stringPreferencesKey("esp_ip")
    private val SONAR_IP_KEY = stringPreferencesKey("sonar_ip")
    private val LANG_KEY = stringPreferencesKey("language")
    private val UNIT_KEY = stringPreferencesKey("speed_unit")
    private val LOCATION_SOURCE_KEY = stringPreferencesKey("location_source")
    private val MAP_SOURCE_KEY = stringPreferencesKey("map_source")
    private val PANEL_CONFIG_KEY = stringPreferencesKey("panel_config")
    private val VOYAGE_LOGS_KEY = stringPreferencesKey("voyage_logs")
    private val SAVED_ROUTES_KEY = stringPreferencesKey("saved_routes")
    private val VESSEL_TYPE_KEY = stringPreferencesKey("vessel_type")
    private val CONTRAST_COLOR_KEY = stringPreferencesKey("contrast_color")
    private val VESSEL_SIZE_KEY = stringPreferencesKey("vessel_size")
    private val CRITICAL_DEPTH_KEY = stringPreferencesKey("critical_depth")
    private val CAPTAIN_NAME_KEY = stringPreferencesKey("captain_name")
    private val VESSEL_NAME_KEY = stringPreferencesKey("vessel_name")
    private val VESSEL_REG_KEY = stringPreferencesKey("vessel_reg")
    private val FIRST_MATE_INTRO_KEY = stringPreferencesKey("first_mate_intro")
    private val BATTERY_SOURCE_KEY = stringPreferencesKey("battery_source")
    private val SONAR_SOURCE_KEY = stringPreferencesKey("sonar_source")
    private val WEATHER_SOURCE_KEY = stringPreferencesKey("weather_source")
    private val OWM_API_KEY_KEY = stringPreferencesKey("owm_api_key")
    private val MQTT_HOST_KEY = stringPreferencesKey("mqtt_host")
    private val MQTT_PORT_KEY = stringPreferencesKey("mqtt_port")
    private val MQTT_USER_KEY = stringPreferencesKey("mqtt_user")
    private val MQTT_PASS_KEY = stringPreferencesKey("mqtt_pass")
    private val MQTT_TOPIC_KEY = stringPreferencesKey("mqtt_topic")
    private val VOICE_REPORT_CONFIG_KEY = stringPreferencesKey("voice_report_config")
    private val BOTTOM_NAV_KEY = stringSetPreferencesKey("bottom_nav_items")
    private val ORIENTATION_KEY = stringPreferencesKey("orientation_lock")
    private val UPDATE_CHECK_INTERVAL_KEY = stringPreferencesKey("update_check_interval")
    private val COUNTRY_CODE_KEY = stringPreferencesKey("country_code")
    private val COUNTRY_USER_SELECTED_KEY = booleanPreferencesKey("country_user_selected")
    private val LAST_SYNC_TIME_KEY = stringPreferencesKey("last_sync_timestamp")

    /**
     * A missing or non-numeric value reads as 0L, so callers see "never synced" rather than an
     * error.
     */
    val lastSyncTimeFlow: Flow<Long> = context.dataStore.data.map { prefs ->
        (prefs[LAST_SYNC_TIME_KEY] ?: "0").toLongOrNull() ?: 0L
    }

    /**
     * Sets the code and the user-selected flag in one transaction, so the flag is never true
     * without the matching code.
     */
    suspend fun saveCountry(code: String) {
        context.dataStore.edit {
            it[COUNTRY_CODE_KEY] = code
            it[COUNTRY_USER_SELECTED_KEY] = true
        }
    }

    suspend fun fetchGeminiKeyFromServer(): String {
        return fetchSystemConfig()
    }

    /**
     * Returns null on any exception, including a malformed config or a failed fetch, so callers
     * treat "no update info" and "check failed" alike. The work runs on the IO dispatcher because
     * of the fetch.
     */
    suspend fun checkForUpdate(channel: String = "main"): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val json = fetchSystemConfig()
            val config = JSONObject(json)

            // Missing fields fall back to 0 and "1.0.0". A zero versionCode compares as older than
            // any real build.
            val versionCode = config.optInt("versionCode", 0)
            val versionName = config.optString("versionName", "1.0.0")
            // Only the exact string "dev" selects the dev channel. Any other value, including a
            // typo, gets the main channel URLs.
            val downloadUrl = if (channel == "dev") {
                "https://updates.example/rp-dev/RiverPilot-dev.apk"
            } else {
                "https://updates.example/apk/RiverPilot.apk"
            }
            val versionFile = if (channel == "dev") "dev-version.json" else "version.json"

            UpdateInfo(versionCode, versionName, downloadUrl, versionFile)
        } catch (e: Exception) {
            android.util.Log.e("CloudSync", "Update check failed: ${e.message}")
            null
        }
    }

    /**
     * Stored as a decimal string, which is why lastSyncTimeFlow parses it back with toLongOrNull.
     */
    private suspend fun saveLastSyncTime(ts: Long) {
        context.dataStore.edit { it[LAST_SYNC_TIME_KEY] = ts.toString() }
    }

    /**
     * Reads one snapshot of the store via first(), so every field comes from the same consistent
     * state. Unset keys fall back to literal defaults, so a fresh install still yields a complete
     * snapshot.
     */
    suspend fun buildSettingsSnapshot(): SettingsSnapshot {
        val prefs = context.dataStore.data.first()
        val panelJson = prefs[PANEL_CONFIG_KEY] ?: "{}"
        val voiceJson = prefs[VOICE_REPORT_CONFIG_KEY] ?: "{}"
        // The stored value is a set, so the resulting list carries no guaranteed order. A missing
        // key gives an empty list.
        val bottomNav = (prefs[BOTTOM_NAV_KEY] ?: emptySet()).toList()
        return SettingsSnapshot(
            captainName = prefs[CAPTAIN_NAME_KEY] ?: "",
            vesselName = prefs[VESSEL_NAME_KEY] ?: "",
            vesselReg = prefs[VESSEL_REG_KEY] ?: "",
            firstMateIntro = prefs[FIRST_MATE_INTRO_KEY] ?: "",
            espIp = prefs[IP_KEY] ?: "192.168.1.151",
            sonarIp = prefs[SONAR_IP_KEY] ?: "192.168.1.152",
            speedUnit = prefs[UNIT_KEY] ?: "KMH",
            language = prefs[LANG_KEY] ?: "sr",
            locationSource = prefs[LOCATION_SOURCE_KEY] ?: "PHONE_INTERNAL",
            mapSource = prefs[MAP_SOURCE_KEY] ?: "OSM_OPENSEAMAP",
            vesselType = prefs[VESSEL_TYPE_KEY] ?: "SMALL_BOAT",
            contrastColor = prefs[CONTRAST_COLOR_KEY] ?: "NEON_GREEN",
            vesselSize = prefs[VESSEL_SIZE_KEY] ?: "MEDIUM",
            // Accepts a decimal comma as well as a decimal point
            criticalDepthM = (prefs[CRITICAL_DEPTH_KEY] ?: "1.0").replace(',', '.').toDoubleOrNull() ?: 1.0,
            panelConfigJson = panelJson,
            voiceReportConfigJson = voiceJson,
            orientationLock = prefs[ORIENTATION_KEY] ?: "portrait",
            bottomNavItems = bottomNav,
            weatherSource = prefs[WEATHER_SOURCE_KEY] ?: "OPEN_METEO",
            owmApiKey = prefs[OWM_API_KEY_KEY] ?: "",
            batterySource = prefs[BATTERY_SOURCE_KEY] ?: "LOCAL_SSE",
            sonarSource = prefs[SONAR_SOURCE_KEY] ?: "LOCAL_ESP",
            mqttHost = prefs[MQTT_HOST_KEY] ?: "mqtt.example",
            mqttPort = prefs[MQTT_PORT_KEY] ?: "1884",
            mqttUser = prefs[MQTT_USER_KEY] ?: "mqtt_user",
            mqttPass = prefs[MQTT_PASS_KEY] ?: "YOUR_MQTT_PASSWORD",
            mqttTopic = prefs[MQTT_TOPIC_KEY] ?: "zorya-core/#",
            updateCheckInterval = prefs[UPDATE_CHECK_INTERVAL_KEY] ?: "daily"
        )
    }

    /**
     * All writes happen in a single edit transaction, so a failure partway leaves the stored
     * settings unchanged rather than half-restored. Every listed key is overwritten, including
     * with empty strings.
     */
    suspend fun restoreSettings(s: SettingsSnapshot) {
        context.dataStore.edit { prefs ->
            prefs[CAPTAIN_NAME_KEY] = s.captainName
            prefs[VESSEL_NAME_KEY] = s.vesselName
            prefs[VESSEL_REG_KEY] = s.vesselReg
            prefs[FIRST_MATE_INTRO_KEY] = s.firstMateIntro
            prefs[IP_KEY] = s.espIp
            prefs[SONAR_IP_KEY] = s.sonarIp
            prefs[UNIT_KEY] = s.speedUnit
            prefs[LANG_KEY] = s.language
            prefs[LOCATION_SOURCE_KEY] = s.locationSource
            prefs[MAP_SOURCE_KEY] = s.mapSource
            prefs[VESSEL_TYPE_KEY] = s.vesselType
            prefs[CONTRAST_COLOR_KEY] = s.contrastColor
            prefs[VESSEL_SIZE_KEY] = s.vesselSize
            // Stored with Kotlin's toString, which always uses a decimal point, e.g. 1.5 becomes
            // "1.5". The reader also accepts a comma, so "1,5" parses to 1.5.
            prefs[CRITICAL_DEPTH_KEY] = s.criticalDepthM.toString()
            prefs[PANEL_CONFIG_KEY] = s.panelConfigJson
            prefs[VOICE_REPORT_CONFIG_KEY] = s.voiceReportConfigJson
            prefs[ORIENTATION_KEY] = s.orientationLock
            // Converting to a set drops duplicate and ordering information. A list such as
            // ["map","map","log"] is stored as two entries, and its order on the next read is
            // whatever the set iterates.
            prefs[BOTTOM_NAV_KEY] = s.bottomNavItems.toSet()
            prefs[WEATHER_SOURCE_KEY] = s.weatherSource
            prefs[OWM_API_KEY_KEY] = s.owmApiKey
            prefs[BATTERY_SOURCE_KEY] = s.batterySource
            prefs[SONAR_SOURCE_KEY] = s.sonarSource
            prefs[MQTT_HOST_KEY] = s.mqttHost
            prefs[MQTT_PORT_KEY] = s.mqttPort
            prefs[MQTT_USER_KEY] = s.mqttUser
            prefs[MQTT_PASS_KEY] = s.mqttPass
            prefs[MQTT_TOPIC_KEY] = s.mqttTopic
            prefs[UPDATE_CHECK_INTERVAL_KEY] = s.updateCheckInterval
        }
    }

    /**
     * Overwrites the whole stored list with its JSON form. An empty list stores "[]", which clears
     * all previous logs.
     */
    suspend fun replaceVoyageLogs(logs: List<VoyageLog>) {
        context.dataStore.edit { it[VOYAGE_LOGS_KEY] = gson.toJson(logs) }
    }

    /**
     * Replaces all saved routes at once. Passing an empty list removes every stored route.
     */
    suspend fun replaceSavedRoutes(routes: List<SavedRoute>) {
        context.dataStore.edit { it[SAVED_ROUTES_KEY] = gson.toJson(routes) }
    }
}
