package com.example.riverpilot.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.riverpilot.messenger.data.CommsRepository
import com.example.riverpilot.selfhealing.data.ErrorCollector
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.map
import okhttp3.OkHttpClient

// This file holds one section of the AppRepository class. It sets up the preference keys
// and wires up the data-store flows, the Room DAOs, the HTTP client and the messenger
// repository. The rest of the class lives in other files. Members assigned here but
// declared elsewhere:
//   db, telemetryDao, pendingMessageDao, chatMessageDao, contactDao, groupInfoDao,
//   gson, apiClient, commsRepository, latestTelemetryFlow,
//   NOTICE_SERIES, AGGREGATE_LIVE_DEFAULTS, POINT_OVERLAY_DEFAULTS, IENC_DEFAULT_LAYERS,
//   LAST_SYNC_TIME_KEY, VOICE_ASSISTANT_PROMPT_VERSION_KEY,
//   allSessions and every *Flow property assigned in the init block below.
class AppRepository(internal val context: Context) {
    /**
     * Each key's string is its name in the stored "settings" file, not the property name. Changing
     * a string orphans values already saved under the old name.
     */
    internal val IP_KEY = stringPreferencesKey("esp32_ip")
    internal val LAN_IP_KEY = stringPreferencesKey("esp_lan_ip")
    internal val SONAR_IP_KEY = stringPreferencesKey("sonar_ip")
    internal val LANG_KEY = stringPreferencesKey("language_code")
    internal val UNIT_KEY = stringPreferencesKey("speed_unit")
    internal val LOCATION_SOURCE_KEY = stringPreferencesKey("location_source")
    internal val DEMO_MODE_KEY = booleanPreferencesKey("demo_mode_enabled")
    internal val SESSIONS_KEY = stringPreferencesKey("water_sessions")
    private val POINTS_KEY = stringPreferencesKey("gps_points")
    internal val PANEL_CONFIG_KEY = stringPreferencesKey("panel_config")
    internal val MAP_SOURCE_KEY = stringPreferencesKey("map_source")
    internal val VOYAGE_LOGS_KEY = stringPreferencesKey("voyage_logs")
    internal val FAVORITES_KEY = stringPreferencesKey("favorite_locations")
    internal val SAVED_ROUTES_KEY = stringPreferencesKey("saved_routes")
    internal val VESSEL_TYPE_KEY = stringPreferencesKey("vessel_type")
    internal val CONTRAST_COLOR_KEY = stringPreferencesKey("contrast_color")
    internal val VESSEL_SIZE_KEY = stringPreferencesKey("vessel_size")
    internal val CRITICAL_DEPTH_KEY = stringPreferencesKey("critical_depth_m")
    internal val THEME_MODE_KEY = stringPreferencesKey("theme_mode")
    internal val THEME_CONFIG_KEY = stringPreferencesKey("theme_config_json")
    internal val CAPTAIN_NAME_KEY = stringPreferencesKey("captain_name")
    internal val VESSEL_NAME_KEY = stringPreferencesKey("vessel_name")
    internal val VESSEL_REG_KEY = stringPreferencesKey("vessel_registration")
    internal val FIRST_MATE_INTRO_KEY = stringPreferencesKey("first_mate_intro")
    internal val BATTERY_SOURCE_KEY = stringPreferencesKey("battery_source_mode")
    internal val SONAR_SOURCE_KEY = stringPreferencesKey("sonar_source_mode")
    internal val GPS_LINK_KEY = stringPreferencesKey("gps_link_mode")
    internal val CONN_PROFILE_KEY = stringPreferencesKey("connection_profile")
    internal val ESP_AP_SSID_KEY = stringPreferencesKey("esp_ap_ssid")
    internal val WEATHER_SOURCE_KEY = stringPreferencesKey("weather_source_mode")
    internal val OWM_API_KEY_KEY = stringPreferencesKey("owm_api_key")
    internal val MQTT_HOST_KEY = stringPreferencesKey("mqtt_host")
    internal val MQTT_PORT_KEY = stringPreferencesKey("mqtt_port")
    internal val MQTT_USER_KEY = stringPreferencesKey("mqtt_user")
    internal val MQTT_PASS_KEY = stringPreferencesKey("mqtt_pass")
    internal val MQTT_TOPIC_KEY = stringPreferencesKey("mqtt_topic")
    internal val MQTT_SONAR_TOPIC_KEY = stringPreferencesKey("mqtt_sonar_topic")
    internal val VOICE_REPORT_CONFIG_KEY = stringPreferencesKey("voice_report_config")
    internal val VOICE_ASSISTANT_ENABLED = booleanPreferencesKey("voice_assistant_enabled")
    internal val VOICE_WAKE_WORD_KEY = stringPreferencesKey("voice_wake_word")
    internal val VOICE_GREETING_KEY = stringPreferencesKey("voice_greeting")
    internal val VOICE_OFFICER_NAME_KEY = stringPreferencesKey("voice_officer_name")
    /**
     * The stored name differs from the property name. Readers and writers must use this key
     * object, not a guessed string, or they miss the value.
     */
    internal val CLAUDE_API_KEY_KEY = stringPreferencesKey("gemini_api_key_voice")
    internal val BOTTOM_NAV_KEY = stringSetPreferencesKey("bottom_nav_items")
    internal val IENC_ENABLED_LAYERS_KEY = stringSetPreferencesKey("ienc_enabled_layers")
    /**
     * These two flags are private to the class and are stored under their own names, separate from
     * the layer set itself.
     */
    private val IENC_LAYERS_V2_MIGRATED_KEY = booleanPreferencesKey("ienc_layers_v2_migrated")
    private val IENC_LAYERS_V3_MIGRATED_KEY = booleanPreferencesKey("ienc_layers_v3_migrated")
    internal val ORIENTATION_KEY = stringPreferencesKey("screen_orientation")
    internal val LAST_KNOWN_VERSION_KEY = stringPreferencesKey("last_known_version_code")
    internal val UPDATE_CHECK_INTERVAL_KEY = stringPreferencesKey("update_check_interval")
    internal val UPDATE_CHANNEL_KEY = stringPreferencesKey("update_channel")
    internal val LICENSE_KEY_KEY = stringPreferencesKey("license_key")
    internal val LICENSE_CACHE_KEY = stringPreferencesKey("license_cache_json")
    internal val FCM_TOKEN_KEY = stringPreferencesKey("fcm_token")
    internal val ONBOARDING_DONE_KEY = booleanPreferencesKey("onboarding_completed")
    internal val INTRO_SEEN_KEY = booleanPreferencesKey("intro_seen")
    internal val BOAT_LENGTH_KEY = stringPreferencesKey("boat_length_m")
    internal val ENGINE_POWER_KEY = stringPreferencesKey("engine_power_kw")
    internal val SYSTEM_CONFIG_JSON_KEY = stringPreferencesKey("system_config_json")
    internal val COUNTRY_CODE_KEY = stringPreferencesKey("country_code")
    internal val COUNTRY_USER_SELECTED_KEY = booleanPreferencesKey("country_user_selected")
    internal val SYSTEM_CONFIG_CACHED_AT_KEY = longPreferencesKey("system_config_cached_at")
    internal val DEFAULT_MAP_ZOOM_KEY = stringPreferencesKey("default_map_zoom")
    internal val LANDING_URL_KEY = stringPreferencesKey("marketing_landing_url")
    internal val ACTIVE_METEO_SERVICE_KEY = stringPreferencesKey("active_meteo_service")
    internal val METEO_SERVICES_JSON_KEY = stringPreferencesKey("meteo_services_json")
    internal val VOICE_ASSISTANT_PROMPT_KEY = stringPreferencesKey("voice_assistant_prompt")

    init {
        // Property initializers and init blocks run top to bottom, so this key is assigned before
        // the second init block builds the flow that reads it.
        VOICE_ASSISTANT_PROMPT_VERSION_KEY = intPreferencesKey("voice_assistant_prompt_version")
    }

    internal val VOICE_ASSISTANT_MODEL_KEY = stringPreferencesKey("voice_assistant_model")

    /**
     * The order matters. db must be set before its DAOs are taken from it, and gson, apiClient and
     * every DAO must be set before they are passed into CommsRepository.
     */
    init {
        gson = Gson()
        db = AppDatabase.getInstance(context)
        telemetryDao = db.telemetryDao()
        pendingMessageDao = db.pendingMessageDao()
        chatMessageDao = db.chatMessageDao()
        contactDao = db.contactDao()
        groupInfoDao = db.groupInfoDao()
        // Every request goes through the ErrorCollector interceptor.
        apiClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(ErrorCollector.createInterceptor())
            .build()
        // Every argument here was assigned earlier in this block, so CommsRepository never
        // receives an unset property.
        commsRepository = CommsRepository(
            gson,
            apiClient,
            pendingMessageDao,
            chatMessageDao,
            contactDao,
            groupInfoDao
        )

        // This comes straight from Room and is not backed by the "settings" store.
        latestTelemetryFlow = telemetryDao.getLatest()

        // Each dataStore map re-runs on every write to any key, so collectors may see the same
        // value again after unrelated settings change. This flow emits null until a panel config
        // has been saved.
        panelConfigFlow = context.dataStore.data.map { prefs -> prefs[PANEL_CONFIG_KEY] }
        captainNameFlow = context.dataStore.data.map { it[CAPTAIN_NAME_KEY] ?: "" }
        vesselNameFlow = context.dataStore.data.map { it[VESSEL_NAME_KEY] ?: "" }
        vesselRegFlow = context.dataStore.data.map { it[VESSEL_REG_KEY] ?: "" }
        // The flag is stored as the text "true"/"false".
        firstMateIntroFlow = context.dataStore.data.map { it[FIRST_MATE_INTRO_KEY]?.toBoolean() ?: false }
        // Null means never set. A saved empty set stays empty and does not mean unset.
        bottomNavItemsFlow = context.dataStore.data.map { prefs -> prefs[BOTTOM_NAV_KEY] }
        // "auto" is used only while no orientation has been stored.
        orientationLockFlow = context.dataStore.data.map { prefs -> prefs[ORIENTATION_KEY] ?: "auto" }

        // NOTICE_SERIES, AGGREGATE_LIVE_DEFAULTS and POINT_OVERLAY_DEFAULTS must be assigned
        // before IENC_DEFAULT_LAYERS combines them below. Moving them after that step would read
        // unset properties. The result holds 13 names: 2 + 5 + 2 + 4 + 2.
        NOTICE_SERIES = setOf(
            "notices_zabrane", "notices_obaveze", "notices_ogranicenja",
            "notices_preporuke", "notices_info"
        )
        AGGREGATE_LIVE_DEFAULTS = setOf(
            "bridges", "clearance", "ais", "water_level"
        )
        POINT_OVERLAY_DEFAULTS = setOf("buoys", "hazards")

        // Default IENC layer set, also the fallback of `iencEnabledLayersFlow` below.
        IENC_DEFAULT_LAYERS = setOf(
            "fairway",
            "markers"
        ) + NOTICE_SERIES + setOf(
            "landmarks",
            "ports"
        ) + AGGREGATE_LIVE_DEFAULTS + POINT_OVERLAY_DEFAULTS

        // The default applies only when the key is absent. A stored empty set means no layers are
        // enabled and is kept as is.
        iencEnabledLayersFlow = context.dataStore.data.map { it[IENC_ENABLED_LAYERS_KEY] ?: IENC_DEFAULT_LAYERS }

        espIpFlow = context.dataStore.data.map { prefs -> prefs[IP_KEY] ?: "" }
        lanIpFlow = context.dataStore.data.map { it[LAN_IP_KEY] ?: "" }
        // Empty = sonar not configured.
        sonarIpFlow = context.dataStore.data.map { it[SONAR_IP_KEY] }

        // Until the user picks a language, "sr" is used.
        languageFlow = context.dataStore.data.map { prefs -> prefs[LANG_KEY] ?: "sr" }

        // ── Tema ──────────────────────────────────────────────────────────────
        // Empty string = built-in defaults.
        themeModeFlow = context.dataStore.data.map { it[THEME_MODE_KEY] ?: "auto" }
        themeConfigFlow = context.dataStore.data.map { it[THEME_CONFIG_KEY] ?: "" }

        unitFlow = context.dataStore.data.map { prefs ->
            val saved = prefs[UNIT_KEY]
            // Lowercasing lets stored values such as "Nautical" or "AUTO" match. A null or unknown
            // value falls to MANUAL.
            when (saved?.lowercase()) {
                // Several stored names map onto the same unit system.
                "land", "manual" -> com.example.riverpilot.ui.utils.UnitSystem.MANUAL
                "dock", "auto" -> com.example.riverpilot.ui.utils.UnitSystem.AUTO
                "nautical" -> com.example.riverpilot.ui.utils.UnitSystem.NAUTICAL
                else -> com.example.riverpilot.ui.utils.UnitSystem.MANUAL
            }
        }

        // "phone" is used only while no source has been stored.
        locationSourceFlow = context.dataStore.data.map { it[LOCATION_SOURCE_KEY] ?: "phone" }

        demoModeFlow = context.dataStore.data.map { prefs -> prefs[DEMO_MODE_KEY] ?: false }

        mapSourceFlow = context.dataStore.data.map { it[MAP_SOURCE_KEY] ?: "osm" }
        vesselTypeFlow = context.dataStore.data.map { it[VESSEL_TYPE_KEY] ?: "other" }

        // Null until a colour is stored, so callers choose their own fallback.
        contrastColorFlow = context.dataStore.data.map { it[CONTRAST_COLOR_KEY] }

        // Null until a size is stored.
        vesselSizeFlow = context.dataStore.data.map { it[VESSEL_SIZE_KEY] }

        // ── Kritična dubina broda (m) — DEFAULT 0.5 ──────────────────────────
        criticalDepthFlow = context.dataStore.data.map { it[CRITICAL_DEPTH_KEY]?.toFloatOrNull() ?: 0.5f }

        // These defaults apply only while each key is unset. A stored value, even an unexpected
        // one, is passed through unchanged.
        batterySourceFlow = context.dataStore.data.map { it[BATTERY_SOURCE_KEY] ?: "car" }
        sonarSourceFlow = context.dataStore.data.map { it[SONAR_SOURCE_KEY] ?: "auto" }
        gpsLinkFlow = context.dataStore.data.map { it[GPS_LINK_KEY] ?: "no" }
        connectionProfileFlow = context.dataStore.data.map { it[CONN_PROFILE_KEY] ?: "espHotspot" }
        espApSsidFlow = context.dataStore.data.map { it[ESP_AP_SSID_KEY] ?: "" }
        weatherSourceFlow = context.dataStore.data.map { it[WEATHER_SOURCE_KEY] ?: "open_meteo" }

        // ── OpenWeatherMap API ključ ─────────────────────────────────────────
        owmApiKeyFlow = context.dataStore.data.map { it[OWM_API_KEY_KEY] }

        // ── MQTT ─────────────────────────────────────────────────────────────
        mqttHostFlow = context.dataStore.data.map { it[MQTT_HOST_KEY] ?: "" }
        // The port is kept as text. "1883" is the plain MQTT port, and callers must parse the
        // value themselves.
        mqttPortFlow = context.dataStore.data.map { it[MQTT_PORT_KEY] ?: "1883" }
        mqttUserFlow = context.dataStore.data.map { it[MQTT_USER_KEY] ?: "" }
        mqttPassFlow = context.dataStore.data.map { it[MQTT_PASS_KEY] ?: "" }
        // The trailing "#" is the MQTT multi-level wildcard, so by default every topic under
        // "RiverPilot/" is subscribed.
        mqttTopicFlow = context.dataStore.data.map { it[MQTT_TOPIC_KEY] ?: "RiverPilot/#" }
        mqttSonarTopicFlow = context.dataStore.data.map { it[MQTT_SONAR_TOPIC_KEY] ?: "CommandPilot" }

        // ── Glasovni asistent ────────────────────────────────────────────────
        voiceAssistantEnabledFlow = context.dataStore.data.map { it[VOICE_ASSISTANT_ENABLED] ?: false }
        voiceWakeWordFlow = context.dataStore.data.map { it[VOICE_WAKE_WORD_KEY] ?: "Hej RiverPilot" }
        voiceGreetingFlow = context.dataStore.data.map { it[VOICE_GREETING_KEY] ?: "" }
        voiceOfficerNameFlow = context.dataStore.data.map { it[VOICE_OFFICER_NAME_KEY] ?: "" }
        claudeApiKeyFlow = context.dataStore.data.map { it[CLAUDE_API_KEY_KEY] ?: "" }
        voiceReportConfigFlow = context.dataStore.data.map { it[VOICE_REPORT_CONFIG_KEY] }

        // Lists are stored as JSON; unreadable JSON yields an empty list.
        allSessions = context.dataStore.data.map { prefs ->
            prefs[SESSIONS_KEY]?.let { raw -> runCatching { gson.fromJson(raw, object : TypeToken<List<WaterSession>>() {}.type) as? List<WaterSession> }.getOrElse { emptyList() } }.orEmpty()
        }
        // gson may return null or a non-list for odd input. The safe cast and orEmpty both turn
        // that into an empty list, and any thrown parse error does the same.
        voyageLogsFlow = context.dataStore.data.map { prefs ->
            prefs[VOYAGE_LOGS_KEY]?.let { raw -> runCatching { gson.fromJson(raw, object : TypeToken<List<VoyageLog>>() {}.type) as? List<VoyageLog> }.getOrElse { emptyList() } }.orEmpty()
        }
        // This follows the same parse pattern as the sessions list: missing, bad or null JSON
        // yields an empty list, never an error in the flow.
        savedRoutesFlow = context.dataStore.data.map { prefs ->
            prefs[SAVED_ROUTES_KEY]?.let { raw -> runCatching { gson.fromJson(raw, object : TypeToken<List<SavedRoute>>() {}.type) as? List<SavedRoute> }.getOrElse { emptyList() } }.orEmpty()
        }
        // Favorites are parsed the same way, so a corrupted entry hides all favorites rather than
        // failing the collector.
        favoriteLocationsFlow = context.dataStore.data.map { prefs ->
            prefs[FAVORITES_KEY]?.let { raw -> runCatching { gson.fromJson(raw, object : TypeToken<List<FavoriteLocation>>() {}.type) as? List<FavoriteLocation> }.getOrElse { emptyList() } }.orEmpty()
        }

        // ── OTA ──────────────────────────────────────────────────────────────
        lastKnownVersionFlow = context.dataStore.data.map { it[LAST_KNOWN_VERSION_KEY] ?: "" }
        // The interval is stored as text, "6" by default, and callers convert it.
        updateCheckIntervalFlow = context.dataStore.data.map { it[UPDATE_CHECK_INTERVAL_KEY] ?: "6" }
        // "latest" is used only when no channel has been chosen.
        updateChannelFlow = context.dataStore.data.map { it[UPDATE_CHANNEL_KEY] ?: "latest" }

        // ── Licenca ──────────────────────────────────────────────────────────
        licenseKeyFlow = context.dataStore.data.map { it[LICENSE_KEY_KEY] ?: "" }
        // Empty string means no landing URL has been stored.
        landingUrlFlow = context.dataStore.data.map { it[LANDING_URL_KEY] ?: "" }
        // The cache is raw JSON text. Empty string means nothing is cached yet.
        licenseCacheFlow = context.dataStore.data.map { it[LICENSE_CACHE_KEY] ?: "" }

        // ── FCM push token ───────────────────────────────────────────────────
        fcmTokenFlow = context.dataStore.data.map { it[FCM_TOKEN_KEY] ?: "" }

        // ── Onboarding / intro ───────────────────────────────────────────────
        onboardingCompletedFlow = context.dataStore.data.map { it[ONBOARDING_DONE_KEY] ?: false }
        // false until the intro has been marked as seen.
        introSeenFlow = context.dataStore.data.map { it[INTRO_SEEN_KEY] ?: false }

        // Both values stay null until set, and they remain text, for example "7.5", so callers
        // parse them.
        boatLengthFlow = context.dataStore.data.map { it[BOAT_LENGTH_KEY] }
        enginePowerFlow = context.dataStore.data.map { it[ENGINE_POWER_KEY] }

        // From here on, empty string stands for unset in each of these text flows.
        voiceAssistantModelFlow = context.dataStore.data.map { it[VOICE_ASSISTANT_MODEL_KEY] ?: "" }
        activeMeteoServiceFlow = context.dataStore.data.map { it[ACTIVE_METEO_SERVICE_KEY] ?: "" }
        meteoServicesJsonFlow = context.dataStore.data.map { it[METEO_SERVICES_JSON_KEY] ?: "" }
        // 0L means the system config has never been cached, so any age check treats it as very
        // old.
        systemConfigCachedAtFlow = context.dataStore.data.map { it[SYSTEM_CONFIG_CACHED_AT_KEY] ?: 0L }
        countryFlow = context.dataStore.data.map { it[COUNTRY_CODE_KEY] ?: "" }
        // This emits the raw system config JSON, or "" when none is stored. Any filtering by
        // country happens in the code that reads it.
        allowedLayersByCountryFlow = context.dataStore.data.map { it[SYSTEM_CONFIG_JSON_KEY] ?: "" }
        defaultMapZoomFlow = context.dataStore.data.map { it[DEFAULT_MAP_ZOOM_KEY] ?: "" }
        voiceAssistantPromptFlow = context.dataStore.data.map { it[VOICE_ASSISTANT_PROMPT_KEY] ?: "" }
        // 0 means no prompt version has been stored yet.
        voiceAssistantPromptVersionFlow = context.dataStore.data.map { it[VOICE_ASSISTANT_PROMPT_VERSION_KEY] ?: 0 }

        // ── Zadnja uspešna cloud sync vremenska oznaka ───────────────────────
        LAST_SYNC_TIME_KEY = stringPreferencesKey("last_cloud_sync_time")
        // Null until a first sync time has been written. The key is assigned just above, before
        // this flow can be collected.
        lastSyncTimeFlow = context.dataStore.data.map { prefs ->
            prefs[LAST_SYNC_TIME_KEY]
        }
    }
}

/**
 * preferencesDataStore keeps one DataStore per Context property for the file "settings". Every
 * flow above reads that same instance, and a second DataStore opened on the same file in one
 * process is rejected.
 */
internal val Context.dataStore by androidx.datastore.preferences.preferencesDataStore(name = "settings")
