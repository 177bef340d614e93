package com.example.riverpilot.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.riverpilot.messenger.data.CommsRepository
import com.example.riverpilot.navigation.data.FavoriteLocation
import com.example.riverpilot.navigation.data.SavedRoute
import com.example.riverpilot.navigation.data.VoyageLog
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Central access point for the app's settings, stored in Preferences DataStore, and for the Room
 * DAOs. Each flow re-emits whenever any preference changes and substitutes its own default when a
 * key is missing.
 */
class AppRepository(private val context: Context) {
    val IP_KEY: Preferences.Key<String> = stringPreferencesKey("IP")
    val LAN_IP_KEY: Preferences.Key<String> = stringPreferencesKey("LAN_IP")
    val SONAR_IP_KEY: Preferences.Key<String> = stringPreferencesKey("SONAR_IP")
    val LANG_KEY: Preferences.Key<String> = stringPreferencesKey("LANG")
    val UNIT_KEY: Preferences.Key<String> = stringPreferencesKey("UNIT")
    val LOCATION_SOURCE_KEY: Preferences.Key<String> = stringPreferencesKey("LOCATION_SOURCE")
    val DEMO_MODE_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("DEMO_MODE")
    val SESSIONS_KEY: Preferences.Key<String> = stringPreferencesKey("SESSIONS")
    private val POINTS_KEY: Preferences.Key<String> = stringPreferencesKey("POINTS")
    val PANEL_CONFIG_KEY: Preferences.Key<String> = stringPreferencesKey("PANEL_CONFIG")
    val MAP_SOURCE_KEY: Preferences.Key<String> = stringPreferencesKey("MAP_SOURCE")
    val VOYAGE_LOGS_KEY: Preferences.Key<String> = stringPreferencesKey("VOYAGE_LOGS")
    val FAVORITES_KEY: Preferences.Key<String> = stringPreferencesKey("FAVORITES")
    val SAVED_ROUTES_KEY: Preferences.Key<String> = stringPreferencesKey("SAVED_ROUTES")
    val VESSEL_TYPE_KEY: Preferences.Key<String> = stringPreferencesKey("VESSEL_TYPE")
    val CONTRAST_COLOR_KEY: Preferences.Key<String> = stringPreferencesKey("CONTRAST_COLOR")
    val VESSEL_SIZE_KEY: Preferences.Key<String> = stringPreferencesKey("VESSEL_SIZE")
    val CRITICAL_DEPTH_KEY: Preferences.Key<String> = stringPreferencesKey("CRITICAL_DEPTH")
    val THEME_MODE_KEY: Preferences.Key<String> = stringPreferencesKey("THEME_MODE")
    val THEME_CONFIG_KEY: Preferences.Key<String> = stringPreferencesKey("THEME_CONFIG")
    val CAPTAIN_NAME_KEY: Preferences.Key<String> = stringPreferencesKey("CAPTAIN_NAME")
    val VESSEL_NAME_KEY: Preferences.Key<String> = stringPreferencesKey("VESSEL_NAME")
    val VESSEL_REG_KEY: Preferences.Key<String> = stringPreferencesKey("VESSEL_REG")
    val FIRST_MATE_INTRO_KEY: Preferences.Key<String> = stringPreferencesKey("FIRST_MATE_INTRO")
    val BATTERY_SOURCE_KEY: Preferences.Key<String> = stringPreferencesKey("BATTERY_SOURCE")
    val SONAR_SOURCE_KEY: Preferences.Key<String> = stringPreferencesKey("SONAR_SOURCE")
    val GPS_LINK_KEY: Preferences.Key<String> = stringPreferencesKey("GPS_LINK")
    val CONN_PROFILE_KEY: Preferences.Key<String> = stringPreferencesKey("CONN_PROFILE")
    val ESP_AP_SSID_KEY: Preferences.Key<String> = stringPreferencesKey("ESP_AP_SSID")
    val WEATHER_SOURCE_KEY: Preferences.Key<String> = stringPreferencesKey("WEATHER_SOURCE")
    val OWM_API_KEY_KEY: Preferences.Key<String> = stringPreferencesKey("OWM_API_KEY")
    val MQTT_HOST_KEY: Preferences.Key<String> = stringPreferencesKey("MQTT_HOST")
    val MQTT_PORT_KEY: Preferences.Key<String> = stringPreferencesKey("MQTT_PORT")
    val MQTT_USER_KEY: Preferences.Key<String> = stringPreferencesKey("MQTT_USER")
    val MQTT_PASS_KEY: Preferences.Key<String> = stringPreferencesKey("MQTT_PASS")
    val MQTT_TOPIC_KEY: Preferences.Key<String> = stringPreferencesKey("MQTT_TOPIC")
    val MQTT_SONAR_TOPIC_KEY: Preferences.Key<String> = stringPreferencesKey("MQTT_SONAR_TOPIC")
    val VOICE_REPORT_CONFIG_KEY: Preferences.Key<String> = stringPreferencesKey("VOICE_REPORT_CONFIG")
    val VOICE_ASSISTANT_ENABLED: Preferences.Key<Boolean> = booleanPreferencesKey("VOICE_ASSISTANT_ENABLED")
    val VOICE_WAKE_WORD_KEY: Preferences.Key<String> = stringPreferencesKey("VOICE_WAKE_WORD")
    val VOICE_GREETING_KEY: Preferences.Key<String> = stringPreferencesKey("VOICE_GREETING")
    val VOICE_OFFICER_NAME_KEY: Preferences.Key<String> = stringPreferencesKey("VOICE_OFFICER_NAME")
    val CLAUDE_API_KEY_KEY: Preferences.Key<String> = stringPreferencesKey("CLAUDE_API_KEY")
    val BOTTOM_NAV_KEY: Preferences.Key<Set<String>> = stringSetPreferencesKey("BOTTOM_NAV")
    val IENC_ENABLED_LAYERS_KEY: Preferences.Key<Set<String>> = stringSetPreferencesKey("IENC_ENABLED_LAYERS")
    val ORIENTATION_KEY: Preferences.Key<String> = stringPreferencesKey("ORIENTATION")
    val LAST_KNOWN_VERSION_KEY: Preferences.Key<String> = stringPreferencesKey("LAST_KNOWN_VERSION")
    val UPDATE_CHECK_INTERVAL_KEY: Preferences.Key<String> = stringPreferencesKey("UPDATE_CHECK_INTERVAL")
    val UPDATE_CHANNEL_KEY: Preferences.Key<String> = stringPreferencesKey("UPDATE_CHANNEL")
    val LICENSE_KEY_KEY: Preferences.Key<String> = stringPreferencesKey("LICENSE_KEY")
    val LICENSE_CACHE_KEY: Preferences.Key<String> = stringPreferencesKey("LICENSE_CACHE")
    val FCM_TOKEN_KEY: Preferences.Key<String> = stringPreferencesKey("FCM_TOKEN")
    val ONBOARDING_DONE_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("ONBOARDING_DONE")
    val INTRO_SEEN_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("INTRO_SEEN")
    val BOAT_LENGTH_KEY: Preferences.Key<String> = stringPreferencesKey("BOAT_LENGTH")
    val ENGINE_POWER_KEY: Preferences.Key<String> = stringPreferencesKey("ENGINE_POWER")
    val SYSTEM_CONFIG_JSON_KEY: Preferences.Key<String> = stringPreferencesKey("SYSTEM_CONFIG_JSON")
    val COUNTRY_CODE_KEY: Preferences.Key<String> = stringPreferencesKey("COUNTRY_CODE")
    val COUNTRY_USER_SELECTED_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("COUNTRY_USER_SELECTED")
    val SYSTEM_CONFIG_CACHED_AT_KEY: Preferences.Key<Long> = longPreferencesKey("SYSTEM_CONFIG_CACHED_AT")
    val DEFAULT_MAP_ZOOM_KEY: Preferences.Key<String> = stringPreferencesKey("DEFAULT_MAP_ZOOM")
    val LANDING_URL_KEY: Preferences.Key<String> = stringPreferencesKey("LANDING_URL")
    val ACTIVE_METEO_SERVICE_KEY: Preferences.Key<String> = stringPreferencesKey("ACTIVE_METEO_SERVICE")
    val METEO_SERVICES_JSON_KEY: Preferences.Key<String> = stringPreferencesKey("METEO_SERVICES_JSON")
    val VOICE_ASSISTANT_PROMPT_KEY: Preferences.Key<String> = stringPreferencesKey("VOICE_ASSISTANT_PROMPT")
    val VOICE_ASSISTANT_PROMPT_VERSION_KEY: Preferences.Key<Int> = intPreferencesKey("VOICE_ASSISTANT_PROMPT_VERSION")
    val VOICE_ASSISTANT_MODEL_KEY: Preferences.Key<String> = stringPreferencesKey("VOICE_ASSISTANT_MODEL")

    /**
     * One Gson instance is shared by all the list and config flows here.
     */
    val gson = Gson()

    private val db = AppDatabase.getDatabase(context)
    private val telemetryDao = db.telemetryDao()
    private val pendingMessageDao = db.pendingMessageDao()
    private val chatMessageDao = db.chatMessageDao()
    private val contactDao = db.contactDao()
    private val groupInfoDao = db.groupInfoDao()
    
    val apiClient: OkHttpClient = OkHttpClient()

    private val commsRepository = CommsRepository(context)

    /**
     * These are the bottom navigation entries used until the user saves their own set.
     */
    private val AGGREGATE_LIVE_DEFAULTS = setOf("betonnung", "fairway_depth", "tide_current")
    val NOTICE_SERIES: Set<String> = emptySet()
    private val POINT_OVERLAY_DEFAULTS: Set<String> = emptySet()
    val IENC_DEFAULT_LAYERS: Set<String> = emptySet()
    /**
     * These flags are separate from the layer set itself, so layer migrations can be tracked
     * independently of what the user has stored.
     */
    private val IENC_LAYERS_V2_MIGRATED_KEY = booleanPreferencesKey("IENC_LAYERS_V2_MIGRATED")
    private val IENC_LAYERS_V3_MIGRATED_KEY = booleanPreferencesKey("IENC_LAYERS_V3_MIGRATED")
    val LAST_SYNC_TIME_KEY = stringPreferencesKey("LAST_SYNC_TIME")

    /**
     * This is read from Room, not DataStore, so it does not re-emit on preference changes.
     */
    val latestTelemetryFlow = telemetryDao.observeLatestTelemetry()

    /**
     * A missing value and unreadable panel JSON both fall back to the default panels, so the
     * layout never comes back null. A corrupt entry stays stored until it is overwritten.
     */
    val panelConfigFlow = context.dataStore.data.map { prefs ->
        prefs[PANEL_CONFIG_KEY]?.let {
            try {
                PanelConfig.fromJson(it)
            } catch (e: Exception) {
                PanelConfig.defaultDreiPanels()
            }
        } ?: PanelConfig.defaultDreiPanels()
    }

    val captainNameFlow = context.dataStore.data.map { it[CAPTAIN_NAME_KEY] ?: "Kapitän" }
    val vesselNameFlow = context.dataStore.data.map { it[VESSEL_NAME_KEY] ?: "" }
    val vesselRegFlow = context.dataStore.data.map { it[VESSEL_REG_KEY] ?: "" }
    val firstMateIntroFlow = context.dataStore.data.map { it[FIRST_MATE_INTRO_KEY] ?: "" }
    /**
     * Defaults apply only when the key is absent. A stored empty set stays empty.
     */
    val bottomNavItemsFlow = context.dataStore.data.map { it[BOTTOM_NAV_KEY] ?: AGGREGATE_LIVE_DEFAULTS }
    val orientationLockFlow = context.dataStore.data.map { it[ORIENTATION_KEY] ?: "auto" }

    val iencEnabledLayersFlow = context.dataStore.data.map { prefs ->
        // Lowercased on read so differently cased stored entries compare equal.
        (prefs[IENC_ENABLED_LAYERS_KEY] ?: IENC_DEFAULT_LAYERS)
            .map { it.lowercase() }
            .toSet()
    }

    /**
     * These address defaults are used until the user stores their own.
     */
    val espIpFlow: Flow<String> = context.dataStore.data.map { it[IP_KEY] ?: "192.168.4.1" }
    val lanIpFlow: Flow<String> = context.dataStore.data.map { it[LAN_IP_KEY] ?: "192.168.1.160" }
    val sonarIpFlow: Flow<String> = context.dataStore.data.map { it[SONAR_IP_KEY] ?: "192.168.1.160" }
    val languageFlow: Flow<String> = context.dataStore.data.map { it[LANG_KEY] ?: "en" }
    val themeModeFlow: Flow<String> = context.dataStore.data.map { it[THEME_MODE_KEY] ?: "auto" }
    val themeConfigFlow: Flow<String?> = context.dataStore.data.map { it[THEME_CONFIG_KEY] }
    /**
     * The unit has no default here; an empty string is passed through to the caller.
     */
    val unitFlow: Flow<String> = context.dataStore.data.map { it[UNIT_KEY] ?: "" }
    val locationSourceFlow: Flow<String> = context.dataStore.data.map { it[LOCATION_SOURCE_KEY] ?: "both" }
    val demoModeFlow: Flow<Boolean> = context.dataStore.data.map { it[DEMO_MODE_KEY] ?: false }
    val mapSourceFlow: Flow<String> = context.dataStore.data.map { it[MAP_SOURCE_KEY] ?: "osm" }
    val vesselTypeFlow: Flow<String> = context.dataStore.data.map { it[VESSEL_TYPE_KEY] ?: "keelboat" }
    val contrastColorFlow: Flow<String> = context.dataStore.data.map { it[CONTRAST_COLOR_KEY] ?: "#FF9800" }
    val vesselSizeFlow: Flow<String> = context.dataStore.data.map { it[VESSEL_SIZE_KEY] ?: "mid" }
    /**
     * Critical depth is stored as text. Blank or non-numeric text gives null, meaning no
     * threshold, rather than a depth of 0.
     */
    val criticalDepthFlow: Flow<Double?> = context.dataStore.data.map { it[CRITICAL_DEPTH_KEY]?.toDoubleOrNull() }
    val batterySourceFlow: Flow<String> = context.dataStore.data.map { it[BATTERY_SOURCE_KEY] ?: "system" }
    val sonarSourceFlow: Flow<String> = context.dataStore.data.map { it[SONAR_SOURCE_KEY] ?: "demo" }
    val gpsLinkFlow: Flow<String> = context.dataStore.data.map { it[GPS_LINK_KEY] ?: "off" }
    val connectionProfileFlow: Flow<String> = context.dataStore.data.map { it[CONN_PROFILE_KEY] ?: "connectify" }
    val espApSsidFlow: Flow<String> = context.dataStore.data.map { it[ESP_AP_SSID_KEY] ?: "" }
    val weatherSourceFlow: Flow<String> = context.dataStore.data.map { it[WEATHER_SOURCE_KEY] ?: "open_meteo" }
    val owmApiKeyFlow: Flow<String> = context.dataStore.data.map { it[OWM_API_KEY_KEY] ?: "" }

    // MQTT gateway Flows
    val mqttHostFlow: Flow<String> = context.dataStore.data.map { it[MQTT_HOST_KEY] ?: "" }
    /**
     * The port is kept as text. The caller has to parse it, and it is not validated here.
     */
    val mqttPortFlow: Flow<String> = context.dataStore.data.map { it[MQTT_PORT_KEY] ?: "1883" }
    val mqttUserFlow: Flow<String> = context.dataStore.data.map { it[MQTT_USER_KEY] ?: "" }
    val mqttPassFlow: Flow<String> = context.dataStore.data.map { it[MQTT_PASS_KEY] ?: "" }
    val mqttTopicFlow: Flow<String> = context.dataStore.data.map { it[MQTT_TOPIC_KEY] ?: "flare/#" }
    val mqttSonarTopicFlow: Flow<String> = context.dataStore.data.map { it[MQTT_SONAR_TOPIC_KEY] ?: "sonar/#" }

    // Voice AI Flows
    val voiceAssistantEnabledFlow: Flow<Boolean> = context.dataStore.data.map {
        it[VOICE_ASSISTANT_ENABLED] ?: false
    }

    val voiceWakeWordFlow: Flow<String> = context.dataStore.data.map {
        it[VOICE_WAKE_WORD_KEY] ?: "Rhea"
    }

    val voiceGreetingFlow: Flow<String> = context.dataStore.data.map {
        it[VOICE_GREETING_KEY] ?: "Hello! I am your Smart Boat Assistant."
    }

    val voiceOfficerNameFlow: Flow<String> = context.dataStore.data.map {
        it[VOICE_OFFICER_NAME_KEY] ?: "Sarah"
    }

    val claudeApiKeyFlow: Flow<String> = context.dataStore.data.map {
        it[CLAUDE_API_KEY_KEY] ?: ""
    }

    val voiceReportConfigFlow: Flow<VoiceReportConfig> = context.dataStore.data.map {
        it[VOICE_REPORT_CONFIG_KEY]?.let { json ->
            try {
                // A missing or unreadable entry falls back to a default-constructed
                // VoiceReportConfig.
                gson.fromJson(json, VoiceReportConfig::class.java)
            } catch (e: Exception) {
                VoiceReportConfig()
            }
        } ?: VoiceReportConfig()
    }

    val allSessions = telemetryDao.observeAllSessions()

    // Bordbuch — gespeicherte Fahrten
    val voyageLogsFlow: Flow<List<VoyageLog>> = context.dataStore.data.map { prefs ->
        prefs[VOYAGE_LOGS_KEY]?.let { json ->
            try {
                // Gson returns null for empty JSON input, so the null check maps that case to an
                // empty list, just as malformed JSON does.
                gson.fromJson(json, Array<VoyageLog>::class.java)?.toList() ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        } ?: emptyList()
    }

    // Saved routes
    val savedRoutesFlow: Flow<List<SavedRoute>> = context.dataStore.data.map { prefs ->
        prefs[SAVED_ROUTES_KEY]?.let { json ->
            try {
                // Same fallback as the voyage logs: a missing, empty or malformed entry becomes an
                // empty list.
                gson.fromJson(json, Array<SavedRoute>::class.java)?.toList() ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        } ?: emptyList()
    }

    // Gespeicherte Favoriten-Orte
    val favoriteLocationsFlow: Flow<List<FavoriteLocation>> = context.dataStore.data.map { prefs ->
        prefs[FAVORITES_KEY]?.let { json ->
            try {
                // Same fallback as the voyage logs: a missing, empty or malformed entry becomes an
                // empty list.
                gson.fromJson(json, Array<FavoriteLocation>::class.java)?.toList() ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        } ?: emptyList()
    }

    // Update Check Flows
    val lastKnownVersionFlow: Flow<Int> = context.dataStore.data.map { it[LAST_KNOWN_VERSION_KEY]?.toIntOrNull() ?: 0 }
    val updateCheckIntervalFlow: Flow<String> = context.dataStore.data.map { it[UPDATE_CHECK_INTERVAL_KEY] ?: "daily" }
    val updateChannelFlow: Flow<String> = context.dataStore.data.map { it[UPDATE_CHANNEL_KEY] ?: "stable" }

    // Licensing Flows
    val licenseKeyFlow: Flow<String?> = context.dataStore.data.map { it[LICENSE_KEY_KEY] }
    /**
     * A cache that fails to decode is reported as null, the same as no cache at all.
     */
    val licenseCacheFlow: Flow<LicenseInfo?> = context.dataStore.data.map { prefs ->
        prefs[LICENSE_CACHE_KEY]?.let { json ->
            try {
                Json.decodeFromString<LicenseInfo>(json)
            } catch (_: Exception) {
                null
            }
        }
    }
    val fcmTokenFlow: Flow<String?> = context.dataStore.data.map { it[FCM_TOKEN_KEY] }

    // Onboarding Flow
    val onboardingCompletedFlow: Flow<Boolean> = context.dataStore.data.map { it[ONBOARDING_DONE_KEY] ?: false }

    // Set once the app-start intro has been seen.
    val introSeenFlow: Flow<Boolean> = context.dataStore.data.map { it[INTRO_SEEN_KEY] ?: false }

    // Vessel Flows
    val boatLengthFlow: Flow<Double?> = context.dataStore.data.map { prefs ->
        prefs[BOAT_LENGTH_KEY]?.toDoubleOrNull()
    }
    /**
     * toIntOrNull rejects decimals, so a stored "7.5" gives null, while "75" gives 75.
     */
    val enginePowerFlow: Flow<Int?> = context.dataStore.data.map { prefs ->
        prefs[ENGINE_POWER_KEY]?.toIntOrNull()
    }

    // The value from the cached system config wins over the locally stored country.
    val countryFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        val sys = prefs[SYSTEM_CONFIG_JSON_KEY]?.let {
            // If the cached system config parses but has no country entry, or fails to parse, sys
            // is null and the locally stored country code is used instead.
            try { Json.decodeFromString<Map<String, String?>>(it)[SystemConfigKeys.COUNTRY] } catch (_: Exception) { null }
        }
        sys ?: prefs[COUNTRY_CODE_KEY]
    }

    // Allowed layers per country, stored as a JSON string inside the system config.
    private val allowedLayersByCountryFlow: Flow<Map<String, Set<String>>?> = context.dataStore.data.map { prefs ->
        prefs[SYSTEM_CONFIG_JSON_KEY]?.let {
            try {
                // The system config is a flat map of string to nullable string. Structured values
                // such as the allowed layers are nested as JSON text inside one of those strings,
                // so they need a second decode.
                val parsed = Json.decodeFromString<Map<String, String?>>(it)
                // If the inner decode fails, the catch below swallows it and the whole flow emits
                // null, the same as when no config is cached.
                parsed[SystemConfigKeys.FLOATING_RHEA_ALLOWED_LAYERS]?.let { s ->
                    Json.decodeFromString<Map<String, Set<String>>>(s)
                }
            } catch (_: Exception) { null }
        }
    }

    /** Default-Zoom aus der gecachten System-Config.
     *  Null wenn keine Config gecached ist. */
    val defaultMapZoomFlow: Flow<Double?> = context.dataStore.data.map { prefs ->
        prefs[SYSTEM_CONFIG_JSON_KEY]?.let {
            // A zoom entry that is present but not numeric gives null. It is never coerced to 0.
            try { Json.decodeFromString<Map<String, String?>>(it)[SystemConfigKeys.DEFAULT_MAP_ZOOM]?.toDoubleOrNull() }
            catch (_: Exception) { null }
        }
    }

    /** Landing-URL aus der gecachten System-Config; null wenn nicht vorhanden. */
    val landingUrlFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[SYSTEM_CONFIG_JSON_KEY]?.let {
            try { Json.decodeFromString<Map<String, String?>>(it)[SystemConfigKeys.LANDING_URL] }
            catch (_: Exception) { null }
        }
    }

    /**
     * 0 means the system config has never been cached.
     */
    val systemConfigCachedAtFlow: Flow<Long> = context.dataStore.data.map { it[SYSTEM_CONFIG_CACHED_AT_KEY] ?: 0L }
    val activeMeteoServiceFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[SYSTEM_CONFIG_JSON_KEY]?.let {
            try { Json.decodeFromString<Map<String, String?>>(it)[SystemConfigKeys.ACTIVE_METEO_SERVICE] } catch (_: Exception) { null }
        }
    }
    val meteoServicesJsonFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[SYSTEM_CONFIG_JSON_KEY]?.let {
            try { Json.decodeFromString<Map<String, String?>>(it)[SystemConfigKeys.METEO_SERVICES] } catch (_: Exception) { null }
        }
    }
    val voiceAssistantModelFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[SYSTEM_CONFIG_JSON_KEY]?.let {
            try { Json.decodeFromString<Map<String, String?>>(it)[SystemConfigKeys.VOICE_ASSISTANT_MODEL] } catch (_: Exception) { null }
        }
    }
    val voiceAssistantPromptFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[SYSTEM_CONFIG_JSON_KEY]?.let {
            try { Json.decodeFromString<Map<String, String?>>(it)[SystemConfigKeys.VOICE_ASSISTANT_SYSTEM_PROMPT] } catch (_: Exception) { null }
        }
    }
    /**
     * This is read from its own local key, not from the system config like the prompt text above
     * it. It is null when unset.
     */
    val voiceAssistantPromptVersionFlow: Flow<Int?> = context.dataStore.data.map { it[VOICE_ASSISTANT_PROMPT_VERSION_KEY] }

    /**
     * Stored as text and parsed as a Long. Missing or unparsable values give 0.
     */
    val lastSyncTimeFlow: Flow<Long> = context.dataStore.data.map { it[LAST_SYNC_TIME_KEY]?.toLongOrNull() ?: 0L }
}
