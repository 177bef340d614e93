/*
 * Keeps the app's settings, trip records and licence state in one preferences DataStore named
 * "settings", and reaches remote HTTP endpoints through one OkHttp client. Each setting has a
 * typed key here. The UI reads a setting through a flow built from the store's data and this
 * repository, and writes it through a short suspend save method. Sessions, GPS points, voyages,
 * routes and favourites each live as one JSON string under one key, so every change parses the
 * whole list, alters it and writes it back inside a single edit. Network methods switch to the IO
 * dispatcher, try a public URL first and then the same path on the LAN host at port 8083, and most
 * stop at the first answer that settles the call; messaging calls are forwarded to a
 * CommsRepository that shares this class's Gson, client and DAOs.
 */
package com.example.riverpilot.data

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.riverpilot.BuildConfig
import com.example.riverpilot.messenger.data.ChatMessage
import com.example.riverpilot.messenger.data.CommsRepository
import com.example.riverpilot.messenger.data.ContactInfo
import com.example.riverpilot.messenger.data.GroupInfo
import com.example.riverpilot.messenger.data.MessengerPending
import com.example.riverpilot.messenger.data.PresenceInfo
import com.example.riverpilot.messenger.data.SearchResult
import com.example.riverpilot.messenger.data.UnreadCounts
import com.example.riverpilot.navigation.data.FavoriteLocation
import com.example.riverpilot.navigation.data.GpsPoint
import com.example.riverpilot.navigation.data.SavedRoute
import com.example.riverpilot.navigation.data.VoyageLog
import com.example.riverpilot.selfhealing.data.CrashHandler
import com.example.riverpilot.selfhealing.data.ErrorCollector
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The Context is used to reach the "settings" DataStore, the database instance and, in
 * syncVesselState, a SharedPreferences file. Being internal, it is also visible to the flow
 * classes that receive `this`.
 */
class AppRepository(internal val context: Context) {
    /**
     * Each string is the name under which a value sits on disk. Renaming one leaves values saved
     * earlier under the old name, and readers then fall back to their defaults.
     */
    internal val IP_KEY = stringPreferencesKey("esp32_ip")
    internal val LAN_IP_KEY = stringPreferencesKey("esp_lan_ip")
    internal val SONAR_IP_KEY = stringPreferencesKey("sonar_ip")
    internal val LANG_KEY = stringPreferencesKey("language_code")
    internal val UNIT_KEY = stringPreferencesKey("speed_unit")
    internal val LOCATION_SOURCE_KEY = stringPreferencesKey("location_source")
    internal val DEMO_MODE_KEY = booleanPreferencesKey("demo_mode_enabled")
    internal val SESSIONS_KEY = stringPreferencesKey("water_sessions")
    /**
     * Private because only insertGpsPoint and getPointsForSession touch the point list. The points
     * of every session share this one JSON array and are told apart by sessionId.
     */
    private val POINTS_KEY = stringPreferencesKey("gps_points")
    internal val PANEL_CONFIG_KEY = stringPreferencesKey("panel_config")
    internal val MAP_SOURCE_KEY = stringPreferencesKey("map_source")
    internal val VOYAGE_LOGS_KEY = stringPreferencesKey("voyage_logs")
    internal val FAVORITES_KEY = stringPreferencesKey("favorite_locations")
    internal val SAVED_ROUTES_KEY = stringPreferencesKey("saved_routes")
    internal val VESSEL_TYPE_KEY = stringPreferencesKey("vessel_type")
    internal val CONTRAST_COLOR_KEY = stringPreferencesKey("contrast_color")
    internal val VESSEL_SIZE_KEY = stringPreferencesKey("vessel_size")
    /**
     * Holds a number as text written with Double.toString; buildSettingsSnapshot reads it back and
     * also accepts a comma as the decimal mark.
     */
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
    /**
     * The port is kept as a string exactly as given by saveMqttPort or restoreSettings, with no
     * check that it is numeric.
     */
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
    internal val GEMINI_API_KEY_KEY = stringPreferencesKey("gemini_api_key_voice")
    internal val BOTTOM_NAV_KEY = stringSetPreferencesKey("bottom_nav_items")
    internal val IENC_ENABLED_LAYERS_KEY = stringSetPreferencesKey("ienc_enabled_layers")
    /**
     * The two migration flags are private. Only migrateIencLayersV2 reads or writes them, and once
     * a flag is true that method stops adding its layers for that step.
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
    internal val VOICE_ASSISTANT_PROMPT_VERSION_KEY = intPreferencesKey("voice_assistant_prompt_version")
    internal val VOICE_ASSISTANT_MODEL_KEY = stringPreferencesKey("voice_assistant_model")
    /**
     * Epoch milliseconds stored as a string by saveLastSyncTime, after a successful pushBackup or
     * pullBackup.
     */
    internal val LAST_SYNC_TIME_KEY = stringPreferencesKey("last_cloud_sync_time")

    internal val gson = Gson()
    /**
     * Database handle from AppDatabase.getInstance. The DAOs below are taken once at construction:
     * the telemetry DAO stays in this class, and the four messaging DAOs go to commsRepository.
     */
    private val db = AppDatabase.getInstance(context)
    private val telemetryDao = db.telemetryDao()
    private val pendingMessageDao = db.pendingMessageDao()
    private val chatMessageDao = db.chatMessageDao()
    private val contactDao = db.contactDao()
    private val groupInfoDao = db.groupInfoDao()
    // Every request goes through the ErrorCollector interceptor.
    internal val apiClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(ErrorCollector.createInterceptor())
        .build()
    /**
     * Built with the same gson and apiClient, so its requests share the timeouts and interceptor
     * above. The forwarding methods near the end of this class call into it.
     */
    val commsRepository = CommsRepository(gson, apiClient, pendingMessageDao, chatMessageDao, contactDao, groupInfoDao)

    companion object {
        // The licence endpoints append /api/rp/... to this base. PB_LOCAL is the same path on the
        // LAN host at port 8083 and is always tried second.
        private const val PB_BASE = "https://api.licensing.example/pb"
        private val PB_LOCAL = "https://${EndpointConfig.LAN_HOST}:8083/pb"
    }

    // IENC layer sets. NOTICE_SERIES, AGGREGATE_LIVE_DEFAULTS and POINT_OVERLAY_DEFAULTS must be
    // declared before IENC_DEFAULT_LAYERS combines them. The result holds 15 names: 2 + 5 + 2 + 4 + 2.
    internal val NOTICE_SERIES = setOf(
        "notices_zabrane", "notices_obaveze", "notices_ogranicenja",
        "notices_preporuke", "notices_info"
    )
    private val AGGREGATE_LIVE_DEFAULTS = setOf(
        "bridges", "clearance", "ais", "water_level"
    )
    private val POINT_OVERLAY_DEFAULTS = setOf("buoys", "hazards")

    // Default IENC layer set, also the fallback of `iencEnabledLayersFlow` below.
    internal val IENC_DEFAULT_LAYERS = setOf(
        "fairway",
        "markers"
    ) + NOTICE_SERIES + setOf(
        "landmarks",
        "ports"
    ) + AGGREGATE_LIVE_DEFAULTS + POINT_OVERLAY_DEFAULTS

    // ── Flows the UI collects ─────────────────────────────────────────────────
    // Each named flow maps every "settings" snapshot to one value, with its own default when the
    // key is unset.

    val latestTelemetryFlow: Flow<TelemetrySnapshot?> = telemetryDao.getLatest()
    /**
     * Every flow is built while the repository is still being constructed, and each receives
     * `this`. Kotlin runs property initialisers top to bottom, so any field a flow's constructor
     * reads must be declared above this line, as the keys and IENC sets are.
     */
    val panelConfigFlow: Flow<PanelConfig> = PanelConfigFlow(context.dataStore.data, this)
    val captainNameFlow: Flow<String> = CaptainNameFlow(context.dataStore.data, this)
    val vesselNameFlow: Flow<String> = VesselNameFlow(context.dataStore.data, this)
    val vesselRegFlow: Flow<String> = VesselRegFlow(context.dataStore.data, this)
    val firstMateIntroFlow: Flow<String> = FirstMateIntroFlow(context.dataStore.data, this)
    val bottomNavItemsFlow: Flow<Set<String>> = BottomNavItemsFlow(context.dataStore.data, this)
    val orientationLockFlow: Flow<String> = OrientationLockFlow(context.dataStore.data, this)
    val iencEnabledLayersFlow: Flow<Set<String>> = IencEnabledLayersFlow(context.dataStore.data, this)
    val espIpFlow: Flow<String> = EspIpFlow(context.dataStore.data, this)
    val lanIpFlow: Flow<String> = LanIpFlow(context.dataStore.data, this)
    val sonarIpFlow: Flow<String> = SonarIpFlow(context.dataStore.data, this)
    val languageFlow: Flow<String> = LanguageFlow(context.dataStore.data, this)
    val themeModeFlow: Flow<String> = ThemeModeFlow(context.dataStore.data, this)
    val themeConfigFlow: Flow<String> = ThemeConfigFlow(context.dataStore.data, this)
    val unitFlow: Flow<String> = SpeedUnitFlow(context.dataStore.data, this)
    val locationSourceFlow: Flow<String> = LocationSourceFlow(context.dataStore.data, this)
    val demoModeFlow: Flow<Boolean> = DemoModeFlow(context.dataStore.data, this)
    val mapSourceFlow: Flow<String> = MapSourceFlow(context.dataStore.data, this)
    val vesselTypeFlow: Flow<String> = VesselTypeFlow(context.dataStore.data, this)
    val contrastColorFlow: Flow<String> = ContrastColorFlow(context.dataStore.data, this)
    val vesselSizeFlow: Flow<String> = VesselSizeFlow(context.dataStore.data, this)
    val criticalDepthFlow: Flow<Double> = CriticalDepthFlow(context.dataStore.data, this)
    val batterySourceFlow: Flow<String> = BatterySourceFlow(context.dataStore.data, this)
    val sonarSourceFlow: Flow<String> = SonarSourceFlow(context.dataStore.data, this)
    val gpsLinkFlow: Flow<String> = GpsLinkFlow(context.dataStore.data, this)
    val connectionProfileFlow: Flow<String> = ConnProfileFlow(context.dataStore.data, this)
    val espApSsidFlow: Flow<String> = EspApSsidFlow(context.dataStore.data, this)
    val weatherSourceFlow: Flow<String> = WeatherSourceFlow(context.dataStore.data, this)
    val owmApiKeyFlow: Flow<String> = OwmApiKeyFlow(context.dataStore.data, this)
    val mqttHostFlow: Flow<String> = MqttHostFlow(context.dataStore.data, this)
    val mqttPortFlow: Flow<String> = MqttPortFlow(context.dataStore.data, this)
    val mqttUserFlow: Flow<String> = MqttUserFlow(context.dataStore.data, this)
    val mqttPassFlow: Flow<String> = MqttPassFlow(context.dataStore.data, this)
    val mqttTopicFlow: Flow<String> = MqttTopicFlow(context.dataStore.data, this)
    val mqttSonarTopicFlow: Flow<String> = SonarTopicFlow(context.dataStore.data, this)
    val voiceAssistantEnabledFlow: Flow<Boolean> = VoiceAssistantEnabledFlow(context.dataStore.data, this)
    val voiceWakeWordFlow: Flow<String> = WakeWordFlow(context.dataStore.data, this)
    val voiceGreetingFlow: Flow<String> = GreetingFlow(context.dataStore.data, this)
    val voiceOfficerNameFlow: Flow<String> = OfficerNameFlow(context.dataStore.data, this)
    val geminiApiKeyFlow: Flow<String> = GeminiApiKeyFlow(context.dataStore.data, this)
    val voiceReportConfigFlow: Flow<VoiceReportConfig> = VoiceReportConfigFlow(context.dataStore.data, this)
    val allSessions: Flow<List<WaterSession>> = AllSessionsFlow(context.dataStore.data, this)
    val voyageLogsFlow: Flow<List<VoyageLog>> = VoyageLogsFlow(context.dataStore.data, this)
    val savedRoutesFlow: Flow<List<SavedRoute>> = SavedRoutesFlow(context.dataStore.data, this)
    val favoriteLocationsFlow: Flow<List<FavoriteLocation>> = FavoriteLocationsFlow(context.dataStore.data, this)
    val lastKnownVersionFlow: Flow<Int> = LastKnownVersionFlow(context.dataStore.data, this)
    val updateCheckIntervalFlow: Flow<String> = UpdateCheckIntervalFlow(context.dataStore.data, this)
    val updateChannelFlow: Flow<String> = UpdateChannelFlow(context.dataStore.data, this)
    val licenseKeyFlow: Flow<String> = LicenseKeyFlow(context.dataStore.data, this)
    val landingUrlFlow: Flow<String> = LandingUrlFlow(context.dataStore.data, this)
    /**
     * Its type admits null, so consumers must handle the case where no cache is available. The
     * underlying key, LICENSE_CACHE_KEY, is written by saveLicenseCache and removed by
     * clearLicenseCache.
     */
    val licenseCacheFlow: Flow<LicenseInfo?> = LicenseInfoFlow(context.dataStore.data, this)
    val fcmTokenFlow: Flow<String> = FcmTokenFlow(context.dataStore.data, this)
    val onboardingCompletedFlow: Flow<Boolean> = OnboardingDoneFlow(context.dataStore.data, this)
    val introSeenFlow: Flow<Boolean> = IntroSeenFlow(context.dataStore.data, this)
    val boatLengthFlow: Flow<Double> = BoatLengthFlow(context.dataStore.data, this)
    val enginePowerFlow: Flow<Int> = EnginePowerFlow(context.dataStore.data, this)
    val voiceAssistantModelFlow: Flow<String> = VoiceAssistantModelFlow(context.dataStore.data, this)
    val activeMeteoServiceFlow: Flow<String> = ActiveMeteoServiceFlow(context.dataStore.data, this)
    val meteoServicesJsonFlow: Flow<String> = MeteoServicesJsonFlow(context.dataStore.data, this)
    val systemConfigCachedAtFlow: Flow<Long> = SystemConfigCachedAtFlow(context.dataStore.data, this)
    val countryFlow: Flow<String> = CountryCodeFlow(context.dataStore.data, this)
    val allowedLayersByCountryFlow: Flow<Map<String, Set<String>>> = LayersByCountryFlow(context.dataStore.data, this)
    val defaultMapZoomFlow: Flow<Double> = DefaultMapZoomFlow(context.dataStore.data, this)
    val voiceAssistantPromptFlow: Flow<String> = VoiceAssistantPromptFlow(context.dataStore.data, this)
    val voiceAssistantPromptVersionFlow: Flow<Int> = VoiceAssistantPromptVersionFlow(context.dataStore.data, this)
    val lastSyncTimeFlow: Flow<Long> = LastSyncTimeFlow(context.dataStore.data, this)

    /**
     * Each one-line save writes a single key in its own edit. The new value reaches the matching
     * flow on the store's next emission.
     */
    suspend fun saveVoiceAssistantEnabled(v: Boolean) = context.dataStore.edit { it[VOICE_ASSISTANT_ENABLED] = v }
    suspend fun saveVoiceWakeWord(v: String)          = context.dataStore.edit { it[VOICE_WAKE_WORD_KEY]     = v }
    suspend fun saveVoiceGreeting(v: String)          = context.dataStore.edit { it[VOICE_GREETING_KEY]      = v }
    suspend fun saveVoiceOfficerName(v: String)       = context.dataStore.edit { it[VOICE_OFFICER_NAME_KEY]  = v }
    suspend fun saveGeminiApiKey(v: String)           = context.dataStore.edit { it[GEMINI_API_KEY_KEY]      = v }

    /** Upsert by id: removes any existing entry with the same id, then adds. */
    suspend fun saveSession(id: Long, session: WaterSession): Long {
        // The list is read, changed and written inside one edit. DataStore runs edits one after
        // another on the latest data, so two concurrent saves cannot lose each other's change.
        context.dataStore.edit { prefs ->
            val json = prefs[SESSIONS_KEY] ?: "[]"
            // The anonymous TypeToken subclass keeps the full generic type for Gson; a plain List
            // class reference would lose the element type to erasure.
            val type = object : TypeToken<MutableList<WaterSession>>() {}.type
            val list: MutableList<WaterSession> = gson.fromJson(json, type)
            // Removing first makes this an upsert. Example: stored [A id 1, B id 2] with
            // saveSession(2, C) gives [C id 2, A id 1].
            list.removeAll { it.sessionId == id }
            // Inserted at index 0 with sessionId overwritten by the argument. The caller's id
            // therefore wins over any id already in the object, and the most recently saved
            // session comes first.
            list.add(0, session.copy(sessionId = id))
            prefs[SESSIONS_KEY] = gson.toJson(list)
        }
        // Returns the id it was given, never one read from storage.
        return id
    }

    suspend fun insertSession(session: WaterSession): Long {
        // There is no try here. If Gson cannot parse the stored string it throws, the edit is
        // dropped and the exception reaches the caller.
        context.dataStore.edit { prefs ->
            val json = prefs[SESSIONS_KEY] ?: "[]"
            val type = InsertSessionTypeToken().type
            val list = gson.fromJson<List<WaterSession>>(json, type).toMutableList()
            // Appends to the end with no id check, unlike saveSession. Inserting the same
            // sessionId twice leaves two entries.
            list.add(session)
            prefs[SESSIONS_KEY] = gson.toJson(list)
        }
        // Returns the sessionId already in the object; nothing in this method assigns one.
        return session.sessionId
    }

    suspend fun updateSession(session: WaterSession) {
        getDataStore(context).edit { prefs ->
            val json = prefs[SESSIONS_KEY] ?: "[]"
            val type = object : TypeToken<List<WaterSession>>() {}.type
            val list = gson.fromJson<List<WaterSession>>(json, type).toMutableList()
            // When no stored session has this id, the edit writes nothing, so updating an unknown
            // session is a silent no-op. Insert or save the session first.
            val index = list.indexOfFirst { it.sessionId == session.sessionId }
            if (index != -1) {
                list[index] = session
                prefs[SESSIONS_KEY] = gson.toJson(list)
            }
        }
    }

    suspend fun insertGpsPoint(point: GpsPoint) {
        // Each point rewrites the whole array holding every session's points, so the cost of one
        // insert grows with the total number of points stored.
        getDataStore(context).edit { prefs ->
            val json = prefs[POINTS_KEY] ?: "[]"
            val type = InsertGpsPointTypeToken().type
            // A stored string that fails to parse, or parses to null, counts as an empty list. The
            // write that follows then replaces it with a list holding just this point.
            val stored: List<GpsPoint> = try {
                gson.fromJson<List<GpsPoint>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            val list = stored.toMutableList()
            list.add(point)
            prefs[POINTS_KEY] = gson.toJson(list)
        }
    }

    suspend fun insertVoyageLog(log: VoyageLog) {
        // Appends without checking ids, so a log inserted twice is stored twice. deleteVoyageLog
        // would later remove both copies, because it drops every entry with the given id.
        getDataStore(context).edit { prefs ->
            val json = prefs[VOYAGE_LOGS_KEY] ?: "[]"
            val type = InsertVoyageLogTypeToken().type
            val stored: List<VoyageLog> = try {
                gson.fromJson<List<VoyageLog>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            val list = stored.toMutableList()
            list.add(log)
            prefs[VOYAGE_LOGS_KEY] = gson.toJson(list)
        }
    }

    suspend fun deleteVoyageLog(id: Long) {
        getDataStore(context).edit { prefs ->
            val json = prefs[VOYAGE_LOGS_KEY] ?: "[]"
            val type = DeleteVoyageLogType().type
            val list: List<VoyageLog> = try {
                gson.fromJson<List<VoyageLog>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            // filterNot removes all entries with this id, and an absent id rewrites the list
            // unchanged. If the stored text was unreadable, the result is an empty list written
            // back as "[]".
            val updated = list.filterNot { it.id == id }
            prefs[VOYAGE_LOGS_KEY] = gson.toJson(updated)
        }
    }

    // Favorite Locations
    suspend fun insertFavoriteLocation(fav: FavoriteLocation) {
        // Follows the same read-append-write pattern as insertVoyageLog: a parse failure starts
        // from an empty list, and no duplicate-id check is made.
        getDataStore(context).edit { prefs ->
            val json = prefs[FAVORITES_KEY] ?: "[]"
            val type = InsertFavoriteLocationTypeToken().type
            val stored: List<FavoriteLocation> = try {
                gson.fromJson<List<FavoriteLocation>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            val list = stored.toMutableList()
            list.add(fav)
            prefs[FAVORITES_KEY] = gson.toJson(list)
        }
    }

    // Saved Routes
    suspend fun insertSavedRoute(route: SavedRoute) {
        getDataStore(context).edit { prefs ->
            val json = prefs[SAVED_ROUTES_KEY] ?: "[]"
            val type = InsertSavedRouteTypeToken().type
            val stored: List<SavedRoute> = try {
                gson.fromJson<List<SavedRoute>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            val list = stored.toMutableList()
            // Replace any existing route with the same id
            list.removeAll { it.id == route.id }
            // Because the old entry is removed and the new one appended, a replaced route moves to
            // the end of the list.
            list.add(route)
            prefs[SAVED_ROUTES_KEY] = gson.toJson(list)
        }
    }

    suspend fun deleteSavedRoute(id: Long) {
        // Removes every route with this id. A parse failure leads to an empty list, which is
        // written back as "[]".
        getDataStore(context).edit { prefs ->
            val json = prefs[SAVED_ROUTES_KEY] ?: "[]"
            val type = DeleteSavedRouteType().type
            val stored: List<SavedRoute> = try {
                gson.fromJson<List<SavedRoute>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            val list = stored.toMutableList()
            list.removeAll { it.id == id }
            prefs[SAVED_ROUTES_KEY] = gson.toJson(list)
        }
    }

    suspend fun saveIp(ip: String) {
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
        // Stored via Double.toString, so 1.5 becomes "1.5". buildSettingsSnapshot parses it back
        // and falls back to 1.0 when parsing fails.
        context.dataStore.edit { it[CRITICAL_DEPTH_KEY] = depth.toString() }
    }

    suspend fun saveLanguage(langCode: String) { context.dataStore.edit { it[LANG_KEY] = langCode } }
    suspend fun saveThemeMode(mode: String)    { context.dataStore.edit { it[THEME_MODE_KEY] = mode } }
    /**
     * Caches the JSON text exactly as given, for example a string returned by fetchThemeConfig;
     * nothing is parsed here.
     */
    suspend fun saveThemeConfigCache(json: String) { context.dataStore.edit { it[THEME_CONFIG_KEY] = json } }

    suspend fun getPointsForSession(sessionId: Long): List<GpsPoint> =
        withContext(Dispatchers.IO) {
            try {
                val prefs = context.dataStore.data.first()
                // When no point list has been stored yet, an empty list is returned straight away.
                val json = prefs[POINTS_KEY] ?: return@withContext emptyList()
                val type = PointsForSessionTypeToken().type
                val allPoints: List<GpsPoint> = gson.fromJson(json, type) ?: emptyList()
                // Filters the single list of all points by sessionId and keeps insertion order. A
                // parse failure is logged and also yields an empty list, so an empty result does
                // not tell missing data from unreadable data.
                allPoints.filter { it.sessionId == sessionId }
            } catch (e: Exception) {
                Log.e("BMS_DEBUG", "GetPoints Error: ${e.message}")
                emptyList()
            }
        }

    suspend fun savePanelConfig(config: PanelConfig) {
        // Stores the whole PanelConfig as Gson JSON; buildSettingsSnapshot carries that text
        // unchanged into backups.
        context.dataStore.edit { it[PANEL_CONFIG_KEY] = gson.toJson(config) }
    }

    suspend fun deleteFavoriteLocation(id: Long) {
        context.dataStore.edit { prefs ->
            val json = prefs[FAVORITES_KEY] ?: "[]"
            val type = DeleteFavoriteLocationType().type
            // The try yields either the parsed list or an empty list, and only then is it copied
            // to a mutable list. Unreadable stored text therefore ends up written back as "[]".
            val list = try {
                (gson.fromJson<List<FavoriteLocation>>(json, type) ?: emptyList())
            } catch (e: Exception) { emptyList() }.toMutableList()
            list.removeAll { it.id == id }
            prefs[FAVORITES_KEY] = gson.toJson(list)
        }
    }

    /**
     * The HTTP status plays no part here: the first body that starts with "{" after leading
     * whitespace is returned, and any other body moves on to the next URL.
     */
    suspend fun fetchThemeConfig(): String? = withContext(Dispatchers.IO) {
        val urls = listOf(
            "https://www.theme-host.example/api/theme-config",
            "https://${EndpointConfig.LAN_HOST}:8083/api/theme-config"
        )
        for (url in urls) {
            try {
                val resp = apiClient.newCall(Request.Builder().url(url).get().build()).execute()
                val raw  = resp.body?.string() ?: continue
                resp.close()
                // Example: a body of "  {...}" is returned as is, leading spaces included, while
                // an HTML page is skipped and the LAN URL is tried. Null means neither URL gave
                // such a body.
                if (raw.trimStart().startsWith("{")) return@withContext raw
            } catch (_: Exception) { /* try next */ }
        }
        null
    }

    suspend fun saveUnit(unit: String) {
        context.dataStore.edit { settings ->
            settings[UNIT_KEY] = unit
        }
    }

    suspend fun saveLocationSource(src: String) {
        context.dataStore.edit { settings ->
            settings[LOCATION_SOURCE_KEY] = src
        }
    }

    suspend fun saveDemoMode(enabled: Boolean) {
        context.dataStore.edit { settings ->
            settings[DEMO_MODE_KEY] = enabled
        }
    }

    /** Stores the map source by its enum name. */
    suspend fun saveMapSource(src: MapSource) {
        // Stored by enum name, and the same holds for the vessel type, contrast colour and size
        // below. Renaming an enum constant means previously saved values no longer match it.
        context.dataStore.edit { settings ->
            settings[MAP_SOURCE_KEY] = src.name
        }
    }

    /** Stores the vessel type by its enum name. */
    suspend fun saveVesselType(type: VesselType) {
        context.dataStore.edit { preferences ->
            preferences[VESSEL_TYPE_KEY] = type.name
        }
    }

    /** Stores the contrast colour by its enum name. */
    suspend fun saveContrastColor(color: ContrastColor) {
        context.dataStore.edit { preferences ->
            preferences[CONTRAST_COLOR_KEY] = color.name
        }
    }

    /** Stores the vessel size by its enum name. */
    suspend fun saveVesselSize(size: VesselSize) {
        context.dataStore.edit { preferences ->
            preferences[VESSEL_SIZE_KEY] = size.name
        }
    }

    suspend fun saveCaptainName(name: String) {
        context.dataStore.edit { it[CAPTAIN_NAME_KEY] = name }
    }

    suspend fun saveVesselName(name: String) {
        context.dataStore.edit { it[VESSEL_NAME_KEY] = name }
    }

    suspend fun saveVesselReg(reg: String) {
        context.dataStore.edit { it[VESSEL_REG_KEY] = reg }
    }

    suspend fun saveFirstMateIntro(text: String) {
        context.dataStore.edit { settings ->
            settings[FIRST_MATE_INTRO_KEY] = text
        }
    }

    /** Stores the bottom-navigation items as a Set<String>. */
    suspend fun saveBottomNavItems(items: Set<String>) {
        // Replaces the whole set. A Set carries no order of its own, and buildSettingsSnapshot
        // turns it into a list in the set's iteration order.
        context.dataStore.edit { settings ->
            settings[BOTTOM_NAV_KEY] = items
        }
    }

    suspend fun saveOrientationLock(value: String) {
        context.dataStore.edit { it[ORIENTATION_KEY] = value }
    }

    suspend fun saveIencEnabledLayers(layers: Set<String>) {
        // Replaces the full enabled set. An empty set is stored as an empty set, which differs
        // from having no set at all; only the latter leaves the flow on its IENC_DEFAULT_LAYERS
        // fallback.
        context.dataStore.edit { it[IENC_ENABLED_LAYERS_KEY] = layers }
    }

    /**
     * Adds the aggregate live-layer defaults, then the point-overlay defaults,
     * to the stored IENC layer set, each exactly once. When no set is stored
     * yet, only the migration flags are set.
     */
    suspend fun migrateIencLayersV2() {
        // Both steps run in one edit, so no reader sees layers added without the matching flag.
        // Example: stored {"fairway"} with neither flag set becomes {"fairway", "bridges",
        // "clearance", "ais", "water_level", "buoys", "hazards"}, and both flags become true.
        context.dataStore.edit { prefs ->
            val already = prefs[IENC_LAYERS_V2_MIGRATED_KEY] == true
            if (!already) {
                val stored = prefs[IENC_ENABLED_LAYERS_KEY]
                // A set union, so layers already present are not doubled. The flag is what stops a
                // layer the user later turned off from being added back on every call.
                if (stored != null) prefs[IENC_ENABLED_LAYERS_KEY] = stored + AGGREGATE_LIVE_DEFAULTS
                prefs[IENC_LAYERS_V2_MIGRATED_KEY] = true
            }
            // Checked separately from the v2 flag, so a store that already went through v2 still
            // receives the point overlays exactly once.
            if (prefs[IENC_LAYERS_V3_MIGRATED_KEY] != true) {
                val stored = prefs[IENC_ENABLED_LAYERS_KEY]
                if (stored != null) prefs[IENC_ENABLED_LAYERS_KEY] = stored + POINT_OVERLAY_DEFAULTS
                prefs[IENC_LAYERS_V3_MIGRATED_KEY] = true
            }
        }
    }

    suspend fun saveBatterySource(mode: String) {
        context.dataStore.edit {
            it[BATTERY_SOURCE_KEY]      = mode
        }
    }

    suspend fun saveSonarSource(mode: String) {
        context.dataStore.edit {
            it[SONAR_SOURCE_KEY]        = mode
        }
    }

    suspend fun saveGpsLink(mode: String) {
        context.dataStore.edit {
            it[GPS_LINK_KEY]            = mode
        }
    }

    suspend fun saveConnectionProfile(p: String) {
        context.dataStore.edit { it[CONN_PROFILE_KEY] = p }
    }

    suspend fun saveEspApSsid(ssid: String) {
        context.dataStore.edit { it[ESP_AP_SSID_KEY] = ssid }
    }

    suspend fun saveWeatherSource(mode: String) {
        context.dataStore.edit { it[WEATHER_SOURCE_KEY] = mode }
    }

    suspend fun saveOwmApiKey(key: String) {
        context.dataStore.edit { it[OWM_API_KEY_KEY] = key }
    }

    suspend fun saveMqttHost(host: String) {
        context.dataStore.edit { it[MQTT_HOST_KEY] = host }
    }

    suspend fun saveMqttPort(port: String) {
        context.dataStore.edit { preferences ->
            preferences[MQTT_PORT_KEY] = port
        }
    }

    suspend fun saveMqttUser(user: String) {
        context.dataStore.edit { preferences ->
            preferences[MQTT_USER_KEY] = user
        }
    }

    suspend fun saveMqttPass(pass: String) {
        context.dataStore.edit { preferences ->
            preferences[MQTT_PASS_KEY] = pass
        }
    }

    suspend fun saveMqttTopic(topic: String) {
        context.dataStore.edit { preferences ->
            preferences[MQTT_TOPIC_KEY] = topic
        }
    }

    suspend fun saveMqttSonarTopic(topic: String) {
        context.dataStore.edit { preferences ->
            preferences[MQTT_SONAR_TOPIC_KEY] = topic
        }
    }

    suspend fun saveVoiceReportConfig(config: VoiceReportConfig) {
        // Stored as Gson JSON of the whole config; buildSettingsSnapshot uses "{}" when the key is
        // absent.
        context.dataStore.edit { preferences ->
            preferences[VOICE_REPORT_CONFIG_KEY] = gson.toJson(config)
        }
    }

    suspend fun insertTelemetrySnapshot(snapshot: TelemetrySnapshot) {
        // Goes to telemetryDao rather than the DataStore; latestTelemetryFlow reads from the same
        // DAO.
        telemetryDao.insert(snapshot)
    }

    suspend fun saveUpdateCheckInterval(interval: String) {
        context.dataStore.edit { preferences ->
            preferences[UPDATE_CHECK_INTERVAL_KEY] = interval
        }
    }

    suspend fun saveUpdateChannel(channel: String) {
        context.dataStore.edit { preferences ->
            preferences[UPDATE_CHANNEL_KEY] = channel
        }
    }

    // Tries each endpoint in order and returns the first non-empty channel list.
    suspend fun fetchBuildChannels(): List<BuildChannel> {
        // A URL counts only with a 2xx status and a list holding at least one entry. A null or
        // empty list moves on to the next URL, and callers never receive an empty list.
        return withContext(Dispatchers.IO) {
            val providerUrl = "https://www.channels-host.example/api/build-channels"
            val localUrl = "https://${EndpointConfig.LAN_HOST}:8083/api/build-channels"

            for (url in listOf(providerUrl, localUrl)) {
                try {
                    val response = apiClient.newCall(Request.Builder().url(url).build()).execute()
                    if (response.isSuccessful) {
                        val jsonStr = response.body?.string()
                        response.close()
                        if (jsonStr != null) {
                            // getParameterized builds List<BuildChannel> at run time, the same
                            // type an anonymous TypeToken subclass would capture.
                            val listType = TypeToken.getParameterized(List::class.java, BuildChannel::class.java).type
                            val dbList: List<BuildChannel>? = gson.fromJson(jsonStr, listType)
                            if (!dbList.isNullOrEmpty()) return@withContext dbList
                        }
                    } else {
                        response.close()
                    }
                } catch (e: Exception) {
                    Log.d("RiverPilotNetwork", "fetchBuildChannels failed ($url): ${e.message}")
                }
            }

            // Fallback — minimal local channel list
            listOf(BuildChannel("main", "main (stabilni)", 0))
        }
    }

    suspend fun saveLicenseKey(key: String) {
        context.dataStore.edit { preferences ->
            preferences[LICENSE_KEY_KEY] = key
        }
    }

    /**
     * The cache is built by hand with camelCase names, unlike the snake_case fields of the server
     * answer parsed in validateLicenseKey. Whatever reads LICENSE_CACHE_KEY has to use these
     * names.
     */
    suspend fun saveLicenseCache(info: LicenseInfo) {
        val json = JsonObject().apply {
            addProperty("licenseId", info.licenseId)
            addProperty("key", info.key)
            addProperty("userName", info.userName)
            // A null expiry is stored as an empty string, not as JSON null.
            addProperty("expiresAt", info.expiresAt ?: "")
            addProperty("cachedAt", info.cachedAt)
            // cohort and founderSeq are left out entirely when null, rather than written as JSON
            // null.
            info.cohort?.let { addProperty("cohort", it) }
            info.founderSeq?.let { addProperty("founderSeq", it) }
            // Modules are stored by id only, the same ids that AppModule.fromId turns back into
            // modules in validateLicenseKey.
            add("modules", JsonArray().apply {
                info.modules.forEach { add(it.id) }
            })
            add("excludedModules", JsonArray().apply {
                info.excludedModules.forEach { add(it.id) }
            })
            add("peekElements", JsonArray().apply {
                info.peekElements.forEach { add(it) }
            })
        }
        context.dataStore.edit { prefs ->
            prefs[LICENSE_CACHE_KEY] = gson.toJson(json)
        }
    }

    /** Smaže licenční klíč a cache licence z DataStore */
    suspend fun clearLicenseCache() {
        // Both keys are removed in one edit, so no reader sees a key without its cache or the
        // reverse.
        context.dataStore.edit { prefs ->
            prefs.remove(LICENSE_KEY_KEY)
            prefs.remove(LICENSE_CACHE_KEY)
        }
    }

    suspend fun validateLicenseKey(
        key: String,
        deviceId: String,
        deviceInfo: Map<String, String> = emptyMap(),
    ): LicenseInfo? = withContext(Dispatchers.IO) {
        val payload = buildMap<String, Any> {
            put("key", key)
            put("device_id", deviceId)
            if (deviceInfo.isNotEmpty()) put("device_info", deviceInfo)
        }
        // One request body serves both URLs. A body made from a byte array can be sent again, so
        // the second attempt needs no rebuild.
        val body = gson.toJson(payload).toByteArray()
            .toRequestBody("application/json".toMediaType())

        val urls = listOf(
            "$PB_BASE/api/rp/validate-key",
            "$PB_LOCAL/api/rp/validate-key",
        )
        for (url in urls) {
            try {
                val response = apiClient.newCall(
                    Request.Builder().url(url).post(body).build()
                ).execute()
                // A missing body, a body Gson parses to null, or any exception, including a
                // non-boolean "valid", moves on to the next URL.
                val respBody = response.body?.string() ?: continue
                response.close()
                val json = gson.fromJson(respBody, JsonObject::class.java) ?: continue
                // A parsed answer whose valid is not true ends the search at once with null. A
                // server that rejects the key is not overruled by asking the second URL.
                if (json["valid"]?.asBoolean != true) return@withContext null

                // mapNotNull drops ids that AppModule.fromId cannot map. A malformed array yields
                // an empty list instead of failing the whole validation.
                val modules = try {
                    json.getAsJsonArray("modules")?.mapNotNull { el ->
                        AppModule.fromId(el.asString)
                    } ?: emptyList()
                } catch (_: Exception) { emptyList() }
                val excluded = try {
                    json.getAsJsonArray("excluded_modules")?.mapNotNull { el ->
                        AppModule.fromId(el.asString)
                    } ?: emptyList()
                } catch (_: Exception) { emptyList() }
                
                // Parsuj peek_elements; bez platných prvků se použije výchozí sada
                val peeks = try {
                    // Example: ["", " "] filters down to an empty list, so the three default
                    // elements are used instead.
                    json.getAsJsonArray("peek_elements")?.map { it.asString }
                        ?.filter { it.isNotBlank() }
                        ?.takeIf { it.isNotEmpty() }
                        ?: listOf("sog", "avg_speed", "distance")
                } catch (_: Exception) { listOf("sog", "avg_speed", "distance") }

                // cachedAt is the local time of this validation, not a server value. expires_at,
                // cohort and founder_seq become null when they are absent or JSON null.
                return@withContext LicenseInfo(
                    licenseId = json["license_id"]?.asString ?: "",
                    key = key,
                    userName = json["user_name"]?.asString ?: "",
                    modules = modules,
                    excludedModules = excluded,
                    expiresAt = json["expires_at"]?.let { if (it.isJsonNull) null else it.asString },
                    cachedAt = System.currentTimeMillis(),
                    cohort = json["cohort"]?.let { if (it.isJsonNull) null else it.asString },
                    founderSeq = json["founder_seq"]?.let { if (it.isJsonNull) null else it.asInt },
                    peekElements = peeks,
                )
            } catch (_: Exception) {
                continue
            }
        }
        return@withContext null
    }

    suspend fun requestFreeLicense(deviceId: String, deviceInfo: Map<String, String> = emptyMap()): LicenseInfo? = withContext(Dispatchers.IO) {
        val payload = buildMap<String, Any> {
            put("device_id", deviceId)
            if (deviceInfo.isNotEmpty()) put("device_info", deviceInfo)
        }
        val body = gson.toJson(payload).toByteArray()
            .toRequestBody("application/json".toMediaType())

        val urls = listOf(
            "$PB_BASE/api/rp/request-free-license",
            "$PB_LOCAL/api/rp/request-free-license",
        )
        for (url in urls) {
            try {
                val response = apiClient.newCall(
                    Request.Builder().url(url).post(body).build()
                ).execute()
                val respBody = response.body?.string() ?: continue
                response.close()
                val json = gson.fromJson(respBody, JsonObject::class.java) ?: continue
                // Unlike validateLicenseKey, an answer whose success is not true moves on to the
                // LAN URL rather than ending the search.
                if (json["success"]?.asBoolean != true) continue
                // The returned key is then checked by validateLicenseKey, which makes its own
                // two-URL round and is called without device info. Whatever it returns, null
                // included, becomes this method's result, and no later free-licence URL is tried.
                val key = json["key"]?.asString ?: continue
                // Ihned validuj key a vráti LicenseInfo
                return@withContext validateLicenseKey(key, deviceId)
            } catch (_: Exception) {
                continue
            }
        }
        return@withContext null
    }

    suspend fun saveLastKnownVersion(versionCode: Int) {
        // The version code is kept as a string under a string key; lastKnownVersionFlow exposes it
        // as an Int.
        context.dataStore.edit { prefs ->
            prefs[LAST_KNOWN_VERSION_KEY] = versionCode.toString()
        }
    }

    suspend fun saveFcmToken(token: String) {
        context.dataStore.edit { prefs ->
            prefs[FCM_TOKEN_KEY] = token
        }
    }

    /**
     * Returns the Preferences snapshot produced by edit; callers may ignore it.
     */
    suspend fun setOnboardingCompleted(): Preferences =
        context.dataStore.edit { prefs ->
            prefs[ONBOARDING_DONE_KEY] = true
        }

    suspend fun lookupDeviceProfile(deviceId: String): DeviceProfileResult =
        withContext(Dispatchers.IO) {
            val baseUrls = listOf(
                "https://www.backend.example/pb/api/rp/lookup-by-device",
                "https://${EndpointConfig.LAN_HOST}:8083/pb/api/rp/lookup-by-device"
            )

            // Try each endpoint in turn; the first successful answer decides the result.
            for (baseUrl in baseUrls) {
                try {
                    // The device id is URL-encoded as UTF-8 form data, so a space becomes "+" in
                    // the query.
                    val url = "$baseUrl?device_id=${URLEncoder.encode(deviceId, "UTF-8")}"
                    val request = Request.Builder()
                        .url(url)
                        .get()
                        .build()

                    val response = apiClient.newCall(request).execute()
                    // Only a 2xx answer counts; any other status closes the response and tries the
                    // next URL.
                    if (!response.isSuccessful) {
                        response.close()
                        continue
                    }

                    val body = response.body?.string() ?: ""
                    response.close()

                    // An empty or non-JSON body makes JSONObject throw. The empty catch below
                    // swallows it and the loop moves to the next URL.
                    val json = JSONObject(body)
                    val found = json.optBoolean("found", false)

                    // The first parsable answer decides: found set to false returns not-found
                    // without asking the LAN URL.
                    if (found) {
                        // optString gives "" for missing text fields. The number fields are null
                        // only when the key is absent, so "boat_length_m": "x" yields NaN from
                        // optDouble and "engine_power_kw": "x" yields 0 from optInt.
                        return@withContext DeviceProfileResult(
                            found = true,
                            captainName = json.optString("captain_name"),
                            vesselName = json.optString("vessel_name"),
                            vesselReg = json.optString("vessel_reg"),
                            boatLengthM = if (json.has("boat_length_m")) json.optDouble("boat_length_m") else null,
                            enginePowerKw = if (json.has("engine_power_kw")) json.optInt("engine_power_kw") else null,
                            licenseKey = json.optString("license_key")
                        )
                    } else {
                        return@withContext DeviceProfileResult(found = false)
                    }
                } catch (e: Exception) {
                }
            }
            // Reached only when every URL failed or answered with a non-2xx status. It returns the
            // same value as an explicit not-found.
            DeviceProfileResult(found = false)
        }

    suspend fun setIntroSeen(): Preferences =
        context.dataStore.edit { prefs ->
            prefs[INTRO_SEEN_KEY] = true
        }

    /**
     * Length and engine power go through toString into string keys, like the other numeric
     * settings here.
     */
    suspend fun saveBoatLength(length: Double): Preferences =
        context.dataStore.edit { it[BOAT_LENGTH_KEY] = length.toString() }

    suspend fun saveEnginePower(power: Int): Preferences =
        context.dataStore.edit { it[ENGINE_POWER_KEY] = power.toString() }

    suspend fun syncOnboardingProfile(
        licenseKey: String,
        deviceId: String,
        captainName: String,
        vesselName: String,
        vesselReg: String,
        boatLengthM: Double,
        enginePowerKw: Int,
        officerName: String = "",
        wakeWord: String = "",
        deviceInfo: Map<String, String> = emptyMap()
    ): Boolean = withContext(Dispatchers.IO) {
        // The spread adds the device_info pair only for a non-empty map. An empty map spreads
        // emptyArray(), so the JSON then holds just the other nine fields.
        val urls = listOf(
            "https://www.backend.example/pb/api/rp/update-profile",
            "https://${EndpointConfig.LAN_HOST}:8083/pb/api/rp/update-profile"
        )
        // device_info is only sent when there is something in it
        val payload = gson.toJson(mapOf(
            "key" to licenseKey,
            "device_id" to deviceId,
            "captain_name" to captainName,
            "vessel_name" to vesselName,
            "vessel_reg" to vesselReg,
            "boat_length_m" to boatLengthM,
            "engine_power_kw" to enginePowerKw,
            "officer_name" to officerName,
            "wake_word" to wakeWord,
            *deviceInfo.takeIf { it.isNotEmpty() }?.let { arrayOf("device_info" to it) } ?: emptyArray()
        )).toByteArray().toRequestBody("application/json".toMediaType())
        // Try each endpoint in turn; the first successful one wins.
        for (baseUrl in urls) {
            try {
                val r = apiClient.newCall(Request.Builder().url(baseUrl).post(payload).build()).execute()
                val ok = r.isSuccessful
                r.close()
                // Only the status counts and the body is never read. A 2xx from the first URL
                // returns true without calling the second.
                if (ok) return@withContext true
            } catch (e: Exception) {
                continue
            }
        }
        false
    }

    /**
     * Uses the same two-URL POST as syncOnboardingProfile, with only license_id and fcm_token in
     * the body. True means one endpoint answered 2xx.
     */
    suspend fun registerFcmToken(licenseId: String, token: String): Boolean = withContext(Dispatchers.IO) {
        val urls = listOf(
            "https://www.backend.example/pb/api/rp/register-fcm",
            "https://${EndpointConfig.LAN_HOST}:8083/pb/api/rp/register-fcm"
        )
        val payload = gson.toJson(mapOf(
            "license_id" to licenseId,
            "fcm_token" to token
        )).toByteArray().toRequestBody("application/json".toMediaType())
        // Try each endpoint in turn; the first successful one wins.
        for (baseUrl in urls) {
            try {
                val request = Request.Builder()
                    .url(baseUrl)
                    .post(payload)
                    .build()
                val response = apiClient.newCall(request).execute()
                val success = response.isSuccessful
                response.close()
                if (success) return@withContext true
            } catch (e: Exception) {
                continue
            }
        }
        false
    }

    /**
     * On the first URL whose body parses to a JSON object, every field is read with a default and
     * the OWM key is taken from the meteo services list. All of it, raw body included, is then
     * passed to writeFetchedSystemConfig in a single edit.
     */
    suspend fun fetchSystemConfig(): String? = withContext(Dispatchers.IO) {
        val urls = listOf(
            "https://www.config-host.example/admin-config/system-config",
            "https://${EndpointConfig.LAN_HOST}:8083/admin-config/system-config"
        )
        for (url in urls) {
            try {
                // The request carries an X-Upload-Key header. The status code is read before the
                // body is consumed, so it can still be logged when the body is not usable.
                val resp = apiClient.newCall(Request.Builder().url(url).addHeader("X-Upload-Key", "YOUR_UPLOAD_KEY").get().build()).execute()
                val statusCode = resp.code
                val raw = resp.body?.string() ?: continue
                resp.close()
                // An empty body makes Gson return null; with a 5xx status, that case is also
                // reported through CrashHandler before the next URL is tried.
                val obj = gson.fromJson(raw, com.google.gson.JsonObject::class.java) ?: run {
                    if (statusCode >= 500) {
                        android.util.Log.w("RiverPilotNetwork", "fetchSystemConfig: $url HTTP $statusCode — vratio non-JSON")
                        com.example.riverpilot.selfhealing.data.CrashHandler.logError("fetchSystemConfig", "Server error HTTP $statusCode — $url vratio non-JSON umesto config-a")
                    }
                    continue
                }

                // asString on a JSON null or an object throws, which the outer catch logs as a
                // warning before the next URL is tried. Only missing fields receive the ""
                // default.
                val geminiKey = obj.get("gemini_api_key")?.asString ?: ""
                val mqttHost = obj.get("mqtt_host")?.asString ?: ""
                val mqttPort = obj.get("mqtt_port")?.asString ?: ""
                val mqttUser = obj.get("mqtt_user")?.asString ?: ""
                val mqttPass = obj.get("mqtt_pass")?.asString ?: ""
                val mqttTopic = obj.get("mqtt_topic")?.asString ?: ""
                val mqttSonarTopic = obj.get("mqtt_sonar_topic")?.asString ?: ""
                val sonarIp = obj.get("sonar_ip")?.asString ?: ""
                val updateInterval = obj.get("update_check_interval")?.asString ?: ""

                // Missing fields get fixed defaults: "open-meteo" as the active service and "RS"
                // as the country.
                val activeMeteoService = obj.get("active_meteo_service")?.asString ?: "open-meteo"
                // meteo_services is kept as JSON text via toString, whatever its shape, so the raw
                // list can be stored and parsed again below; a missing field becomes "[]".
                val meteoServicesJson = obj.get("meteo_services")?.toString() ?: "[]"
                val country = obj.get("country")?.asString ?: "RS"

                // A missing zoom becomes 0.0; further down, a missing prompt version becomes 1.
                val defaultMapZoom = obj.get("default_map_zoom")?.asDouble ?: 0.0
                // Only the landing URL is guarded against JSON null, where it becomes "".
                val landingUrl = obj.get("marketing_landing_url")?.takeIf { !it.isJsonNull }?.asString ?: ""

                val voiceAssistantPrompt = obj.get("voice_assistant_prompt")?.asString ?: ""
                val voiceAssistantPromptVersion = obj.get("voice_assistant_prompt_version")?.asInt ?: 1
                val voiceAssistantModel = obj.get("voice_assistant_model")?.asString ?: ""

                var owmApiKey = ""
                try {
                    // The key comes from the entry whose provider is "owm". No such entry, or text
                    // that does not parse as an array of these configs, leaves the key empty
                    // without failing the fetch.
                    val servicesList = gson.fromJson(meteoServicesJson, Array<MeteoServiceConfig>::class.java)
                    val owmConfig = servicesList?.find { it.provider == "owm" }
                    owmApiKey = owmConfig?.apiKey ?: ""
                } catch (e: Exception) {
                    // Unparsable meteo services leave the OWM key empty
                }

                // this@AppRepository is needed because inside withContext the plain `this` is the
                // coroutine scope, not the repository.
                getDataStore(context).edit { prefs ->
                    writeFetchedSystemConfig(
                        prefs, this@AppRepository, geminiKey, owmApiKey,
                        mqttHost, mqttPort, mqttUser, mqttPass, mqttTopic, mqttSonarTopic, sonarIp, updateInterval,
                        activeMeteoService, meteoServicesJson, raw, country,
                        voiceAssistantPrompt, voiceAssistantPromptVersion, voiceAssistantModel, defaultMapZoom, landingUrl
                    )
                }
                android.util.Log.d("RiverPilotNetwork", "System config osvežen sa servera, keširano lokalno")
                // Returns the gemini_api_key value, or null when it is blank. Null therefore also
                // comes back when the config was fetched and stored but holds no key.
                return@withContext geminiKey.ifBlank { null }
            } catch (e: Exception) {
                android.util.Log.w("RiverPilotNetwork", "fetchSystemConfig: $url pao: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        android.util.Log.d("RiverPilotNetwork", "Server nedostupan — koristim keširani system config")
        return@withContext null
    }

    /**
     * Dohvata default demo lokaciju sa servera.
     * Vraća Pair<lat, lon> ili null ako server nije dostupan.
     */
    suspend fun fetchDemoLocation(): Pair<Double, Double>? = withContext(Dispatchers.IO) {
        val urls = listOf(
            "https://www.config-host.example/admin-config/demo-location",
            "https://${EndpointConfig.LAN_HOST}:8083/admin-config/demo-location"
        )
        for (url in urls) {
            try {
                val resp = apiClient.newCall(Request.Builder().url(url).get().build()).execute()
                val raw = resp.body?.string() ?: continue
                resp.close()
                val obj = gson.fromJson(raw, com.google.gson.JsonObject::class.java) ?: continue
                // Both lat and lon must be present, or the next URL is tried. A non-numeric value
                // throws, is logged, and the loop moves on the same way.
                val lat = obj.get("lat")?.asDouble ?: continue
                val lon = obj.get("lon")?.asDouble ?: continue
                android.util.Log.d("RiverPilotNetwork", "Demo lokacija sa servera: $lat, $lon")
                return@withContext Pair(lat, lon)
            } catch (e: Exception) {
                android.util.Log.w("RiverPilotNetwork", "fetchDemoLocation: $url pao: ${e.message}")
            }
        }
        return@withContext null
    }

    suspend fun saveCountry(code: String) {
        // The code and the user-selected flag are set together in one edit, so readers never see
        // one without the other.
        context.dataStore.edit {
            it[COUNTRY_CODE_KEY] = code
            it[COUNTRY_USER_SELECTED_KEY] = true
        }
    }

    suspend fun fetchGeminiKeyFromServer(): String {
        // Runs the full fetchSystemConfig, which passes every config value to
        // writeFetchedSystemConfig besides returning the key. An unreachable server and a blank
        // key both give "".
        return fetchSystemConfig() ?: ""
    }

    /**
     * Private: only pushBackup and pullBackup call it, after a server has confirmed the transfer.
     */
    private suspend fun saveLastSyncTime(ts: Long) {
        context.dataStore.edit { it[LAST_SYNC_TIME_KEY] = ts.toString() }
    }

    suspend fun buildSettingsSnapshot(): SettingsSnapshot {
        // Reads one snapshot with first(), so all fields come from the same moment. Keys not
        // copied here, such as the licence, FCM token, gemini key, MQTT sonar topic, theme and
        // IENC layers, do not travel in backups; a field added here must also be written in
        // restoreSettings.
        val prefs = context.dataStore.data.first()
        val panelJson = prefs[PANEL_CONFIG_KEY] ?: "{}"
        val voiceJson = prefs[VOICE_REPORT_CONFIG_KEY] ?: "{}"
        // The stored Set becomes a List in its iteration order; restoreSettings turns it back into
        // a Set.
        val bottomNav = (prefs[BOTTOM_NAV_KEY] ?: emptySet()).toList()
        // Example for criticalDepthM: "1,5" becomes 1.5, "abc" falls back to 1.0, and an unset key
        // reads as "1.0".
        return SettingsSnapshot(
            captainName = prefs[CAPTAIN_NAME_KEY] ?: "",
            vesselName = prefs[VESSEL_NAME_KEY] ?: "",
            vesselReg = prefs[VESSEL_REG_KEY] ?: "",
            firstMateIntro = prefs[FIRST_MATE_INTRO_KEY] ?: "",
            espIp = prefs[IP_KEY] ?: EndpointConfig.BMS_DEFAULT_IP,
            sonarIp = prefs[SONAR_IP_KEY] ?: EndpointConfig.SONAR_DEFAULT_IP,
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

    suspend fun restoreSettings(s: SettingsSnapshot) {
        // Every field is written in one edit, so flows see the whole restored state at once. Each
        // listed key is overwritten, even with empty strings, while keys outside the snapshot stay
        // as they are.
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
            prefs[CRITICAL_DEPTH_KEY] = s.criticalDepthM.toString()
            prefs[PANEL_CONFIG_KEY] = s.panelConfigJson
            prefs[VOICE_REPORT_CONFIG_KEY] = s.voiceReportConfigJson
            prefs[ORIENTATION_KEY] = s.orientationLock
            // Turns the list back into a Set, so duplicate entries in a backup collapse to one.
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

    suspend fun replaceVoyageLogs(logs: List<VoyageLog>) {
        // Overwrites the whole voyage list. pushBackup uses it to keep the UUIDs it assigned, and
        // pullBackup uses it to apply the server's copy.
        context.dataStore.edit { it[VOYAGE_LOGS_KEY] = gson.toJson(logs) }
    }

    suspend fun replaceSavedRoutes(routes: List<SavedRoute>) {
        context.dataStore.edit { it[SAVED_ROUTES_KEY] = gson.toJson(routes) }
    }

    // Overwrites the stored favourites with the given list, saved as one JSON string.
    suspend fun replaceFavoriteLocations(favs: List<FavoriteLocation>) {
        context.dataStore.edit { it[FAVORITES_KEY] = gson.toJson(favs) }
    }

    // ===== Udaljeni backup =======================================

    suspend fun pushBackup(licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Settings, voyages, routes and favourites are each read once here. Both the upload
            // and the later write-back use these copies.
            val settings = buildSettingsSnapshot()
            val voyages = voyageLogsFlow.first()
            val routes = savedRoutesFlow.first()
            val favorites = favoriteLocationsFlow.first()
            
            // Give every voyage and route a UUID before uploading
            val voyagesWithUuid = voyages.map { log ->
                if (log.uuid.isNullOrBlank()) {
                    // Only entries without a UUID get a new random one, and existing UUIDs are
                    // kept, so the same record carries the same UUID across pushes. Favourites get
                    // none.
                    log.copy(uuid = UUID.randomUUID().toString())
                } else log
            }
            val routesWithUuid = routes.map { route ->
                if (route.uuid.isNullOrBlank()) {
                    route.copy(uuid = UUID.randomUUID().toString())
                } else route
            }
            
            // Each part is a JSON string nested inside the JSON body, so the server receives
            // strings rather than nested objects. pullBackup reads them back the same way.
            val payload = mapOf(
                "license_key" to licenseKey,
                "settings_json" to gson.toJson(settings),
                "voyages_json" to gson.toJson(voyagesWithUuid),
                "routes_json" to gson.toJson(routesWithUuid),
                "favorites_json" to gson.toJson(favorites)
            )
            val bodyStr = gson.toJson(payload)
            val body = bodyStr.toByteArray(Charsets.UTF_8).toRequestBody("application/json".toMediaType())
            val apiUrls = listOf(
                "https://api.vessel-sync.example/pb/api/rp/backup/push",
                "https://${EndpointConfig.LAN_HOST}:8083/pb/api/rp/backup/push"
            )
            // A URL that gives no body, non-JSON, an exception, or an ok that is not true moves on
            // to the next one.
            for (baseUrl in apiUrls) {
                try {
                    val request = Request.Builder().url(baseUrl).post(body).build()
                    val response = apiClient.newCall(request).execute()
                    val respStr = response.body?.string() ?: continue
                    response.close()
                    val jsonObj = gson.fromJson(respStr, JsonObject::class.java) ?: continue
                    // The UUID-stamped lists are written back locally only after the server's ok.
                    // A failed push leaves the stored records unchanged.
                    if (jsonObj.get("ok")?.asBoolean == true) {
                        replaceVoyageLogs(voyagesWithUuid)
                        replaceSavedRoutes(routesWithUuid)
                        saveLastSyncTime(System.currentTimeMillis())
                        return@withContext true
                    }
                } catch (e: Exception) {
                    continue
                }
            }
        } catch (e: Exception) {
            // The outer catch covers failures before the loop, such as reading settings or
            // encoding. Errors inside the loop are not logged.
            Log.e("RiverPilotNetwork", "pushBackup failed: ${e.message}")
            CrashHandler.logError("pushBackup", "Cloud backup upload pao: ${e.message}", e)
        }
        return@withContext false
    }

    /**
     * Fetches the backup that [pushBackup] stored for this licence and applies it here: its
     * settings, voyages, routes and favourites replace the local ones. False when no server had
     * one to give.
     */
    suspend fun pullBackup(licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        // One body holding only the licence key serves both servers.
        val body = gson.toJson(mapOf("license_key" to licenseKey)).toByteArray(Charsets.UTF_8)
            .toRequestBody("application/json".toMediaType())
        // These are base URLs without a path; BACKUP_PULL_PATH is appended to each.
        for (baseUrl in listOf("https://api.vessel-sync.example/pb", "https://${EndpointConfig.LAN_HOST}:8083/pb")) {
            try {
                val request = Request.Builder().url(baseUrl + EndpointConfig.BACKUP_PULL_PATH).post(body).build()
                val response = apiClient.newCall(request).execute()
                val respStr = response.body?.string() ?: continue
                response.close()
                val json = gson.fromJson(respStr, JsonObject::class.java) ?: continue
                // An ok that is not true tries the next server instead of failing the call.
                if (json.get("ok")?.asBoolean != true) continue
                // Each part is applied only if present, in the order settings, voyages, routes,
                // favourites, and each in its own edit. If a later part throws, the earlier parts
                // stay applied and the loop moves to the next server.
                json.get("settings_json")?.asString?.let { restoreSettings(gson.fromJson(it, SettingsSnapshot::class.java)) }
                json.get("voyages_json")?.asString?.let { replaceVoyageLogs(gson.fromJson(it, PullBackupVoyagesTypeToken().type)) }
                json.get("routes_json")?.asString?.let { replaceSavedRoutes(gson.fromJson(it, PullBackupRoutesTypeToken().type)) }
                json.get("favorites_json")?.asString?.let { replaceFavoriteLocations(gson.fromJson(it, PullBackupFavoritesTypeToken().type)) }
                // The sync time is saved only after every present part has been applied.
                saveLastSyncTime(System.currentTimeMillis())
                return@withContext true
            } catch (e: Exception) {
                continue
            }
        }
        false
    }

    // Builds the records list URL for a collection, with extra query parameters.
    internal fun pbListUrl(base: String, collection: String, extraParams: Map<String, String>): String {
        val builder = "$base/api/collections/$collection/records".toHttpUrl().newBuilder()
        for ((key, value) in extraParams) {
            builder.addQueryParameter(key, value)
        }
        return builder.build().toString()
    }

    /**
     * From here to markAllReadGroup, every method forwards its arguments unchanged to
     * commsRepository; the behaviour is defined there.
     */
    suspend fun searchCaptain(captainName: String, vesselName: String, registration: String, myKey: String): SearchResult =
        commsRepository.searchCaptain(captainName, vesselName, registration, myKey)

    suspend fun getContacts(myKey: String): List<ContactInfo>? = commsRepository.getContacts(myKey)

    suspend fun sendContactRequest(myKey: String, recipientKey: String): Boolean =
        commsRepository.sendContactRequest(myKey, recipientKey)

    suspend fun respondContact(myKey: String, contactId: String, accept: Boolean): Boolean =
        commsRepository.respondContact(myKey, contactId, accept)

    suspend fun getDirectMessages(myKey: String, otherKey: String): List<ChatMessage>? =
        commsRepository.getDirectMessages(myKey, otherKey)

    /**
     * The location defaults to 0.0, 0.0 when the caller gives none, and that pair goes to
     * commsRepository as is.
     */
    suspend fun sendDirectMessage(myKey: String, toKey: String, text: String, category: String, lat: Double = 0.0, lon: Double = 0.0): Boolean =
        commsRepository.sendDirectMessage(myKey, toKey, text, category, lat, lon)

    suspend fun updatePresence(myKey: String, lat: Double, lon: Double) =
        commsRepository.updatePresence(myKey, lat, lon)

    suspend fun getPresence(key: String): PresenceInfo? = commsRepository.getPresence(key)

    suspend fun getGroups(myKey: String, mode: String = "public"): List<GroupInfo>? =
        commsRepository.getGroups(myKey, mode)

    suspend fun createGroup(myKey: String, name: String, description: String, joinPolicy: String): GroupInfo? =
        commsRepository.createGroup(myKey, name, description, joinPolicy)

    suspend fun requestJoinGroup(myKey: String, groupId: String): Pair<Boolean, String?> =
        commsRepository.requestJoinGroup(myKey, groupId)

    suspend fun respondGroupInvite(myKey: String, groupId: String, accept: Boolean): Boolean =
        commsRepository.respondGroupInvite(myKey, groupId, accept)

    suspend fun getGroupMessages(myKey: String, groupId: String): List<ChatMessage>? =
        commsRepository.getGroupMessages(myKey, groupId)

    suspend fun sendGroupMessage(myKey: String, groupId: String, text: String, category: String, lat: Double = 0.0, lon: Double = 0.0): Boolean =
        commsRepository.sendGroupMessage(myKey, groupId, text, category, lat, lon)

    suspend fun enqueuePendingMessage(myKey: String, chatType: String, targetId: String, text: String, category: String, lat: Double, lon: Double) =
        commsRepository.enqueuePendingMessage(myKey, chatType, targetId, text, category, lat, lon)

    suspend fun syncPendingMessages() = commsRepository.syncPendingMessages()

    suspend fun markMessageRead(myKey: String, messageId: String) =
        commsRepository.markMessageRead(myKey, messageId)

    suspend fun getMessengerPending(myKey: String): MessengerPending =
        commsRepository.getMessengerPending(myKey)

    suspend fun getGroupDetail(groupId: String): Pair<GroupInfo?, List<JsonObject>> =
        commsRepository.getGroupDetail(groupId)

    suspend fun kickGroupMember(ownerKey: String, groupId: String, memberKey: String): Boolean =
        commsRepository.kickGroupMember(ownerKey, groupId, memberKey)

    suspend fun inviteToGroup(ownerKey: String, groupId: String, inviteeKey: String): Pair<Boolean, String?> =
        commsRepository.inviteToGroup(ownerKey, groupId, inviteeKey)

    suspend fun leaveGroup(myKey: String, groupId: String) =
        commsRepository.leaveGroup(myKey, groupId)

    suspend fun deleteGroup(ownerKey: String, groupId: String) =
        commsRepository.deleteGroup(ownerKey, groupId)

    suspend fun reactToMessage(messageId: String, emoji: String, myKey: String): Map<String, List<String>>? =
        commsRepository.reactToMessage(messageId, emoji, myKey)

    fun directMessagesFlow(otherKey: String): Flow<List<ChatMessage>> = commsRepository.directMessagesFlow(otherKey)

    fun groupMessagesFlow(groupId: String): Flow<List<ChatMessage>> = commsRepository.groupMessagesFlow(groupId)

    suspend fun refreshDirectMessages(myKey: String, otherKey: String) =
        commsRepository.refreshDirectMessages(myKey, otherKey)

    suspend fun refreshGroupMessages(myKey: String, groupId: String) =
        commsRepository.refreshGroupMessages(myKey, groupId)

    suspend fun updateMessageReactions(messageId: String, reactions: Map<String, List<String>>) =
        commsRepository.updateMessageReactions(messageId, reactions)

    fun contactsFlow(myKey: String): Flow<List<ContactInfo>> = commsRepository.contactsFlow(myKey)

    fun myGroupsFlow(myKey: String): Flow<List<GroupInfo>> = commsRepository.myGroupsFlow(myKey)

    fun publicGroupsFlow(myKey: String): Flow<List<GroupInfo>> = commsRepository.publicGroupsFlow(myKey)

    suspend fun refreshContacts(myKey: String) = commsRepository.refreshContacts(myKey)

    suspend fun refreshMyGroups(myKey: String) = commsRepository.refreshMyGroups(myKey)

    suspend fun refreshPublicGroups(myKey: String) = commsRepository.refreshPublicGroups(myKey)

    suspend fun getUnreadCounts(myKey: String): UnreadCounts =
        commsRepository.getUnreadCounts(myKey)

    suspend fun markAllReadDirect(myKey: String, otherKey: String) =
        commsRepository.markAllReadDirect(myKey, otherKey)

    suspend fun markAllReadGroup(myKey: String, groupId: String) =
        commsRepository.markAllReadGroup(myKey, groupId)

    internal fun nowIso(): String {
        // A new SimpleDateFormat is made on every call, since that class is not safe to share
        // between threads. The output is UTC with milliseconds and a literal Z, with date and time
        // separated by a space rather than "T".
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", java.util.Locale.US)
        fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return fmt.format(java.util.Date())
    }

    suspend fun uploadFeedback(
        licenseKey: String,
        userName: String,
        vesselName: String,
        messageText: String,
        isVoice: Boolean
    ): FeedbackResult = withContext(Dispatchers.IO) {
        // source is fixed to "android_app", and the build number is the BuildConfig value compiled
        // into the app.
        val body = gson.toJson(mapOf(
            "license_key"  to licenseKey,
            "user_name"    to userName,
            "vessel_name"  to vesselName,
            "message_text" to messageText,
            "is_voice"     to isVoice,
            "source"       to "android_app",
            "build_number" to BuildConfig.BUILD_NUMBER
        )).toByteArray().toRequestBody("application/json".toMediaType())

        // Try the public server first, then the local-network fallback
        val endpoints = listOf(
            "https://www.app-service.example/api/feedback",
            "https://${EndpointConfig.LAN_HOST}:8083/api/feedback"
        )
        for (url in endpoints) {
            try {
                val req = Request.Builder().url(url).post(body).build()
                val resp = apiClient.newCall(req).execute()
                val raw = resp.body?.string()
                resp.close()
                // Needs a 2xx status and a body. isSuccessful is still readable after close
                // because it only checks the status code.
                if (!resp.isSuccessful || raw == null) continue
                val obj = gson.fromJson(raw, JsonObject::class.java) ?: continue
                // ok is true for any answer that parses to a JSON object. Missing priority,
                // category or summary become 0 or "".
                return@withContext FeedbackResult(
                    ok       = true,
                    priority = obj.get("priority")?.asInt ?: 0,
                    category = obj.get("category")?.asString ?: "",
                    summary  = obj.get("summary")?.asString ?: ""
                )
            } catch (_: Exception) { }
        }
        // Returned when both endpoints failed: error holds a fixed text and the other fields keep
        // their defaults.
        FeedbackResult(ok = false, error = "Server nedostupan")
    }

    /** Dodeli UUID plovidbi ako ga nema i spremi ga u lokalnu bazu. Vraca log s uuid-om. */
    suspend fun ensureVoyageUuid(log: com.example.riverpilot.navigation.data.VoyageLog): com.example.riverpilot.navigation.data.VoyageLog {
        // A log that already has a UUID is returned untouched, so calling this twice changes
        // nothing.
        if (!log.uuid.isNullOrBlank()) return log
        val newUuid = java.util.UUID.randomUUID().toString()
        context.dataStore.edit { prefs ->
            val logs: List<com.example.riverpilot.navigation.data.VoyageLog> = try {
                gson.fromJson(
                    prefs[VOYAGE_LOGS_KEY] ?: "[]",
                    EnsureVoyageUuidType().type
                ) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            // Only the stored log with the same id gets the UUID. If none matches, the list is
            // written back unchanged, but the returned copy still carries the new UUID.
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
                    VoyageLogSyncTypeToken().type
                ) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            // Sets syncedAt on every stored log with this id. An unmatched id rewrites the list
            // unchanged, and unreadable stored text becomes "[]".
            prefs[VOYAGE_LOGS_KEY] = gson.toJson(logs.map {
                if (it.id == id) it.copy(syncedAt = syncedAt) else it
            })
        }
    }

    suspend fun syncVesselState(
        licenseKey: String,
        lat: Double, lon: Double, sog: Double, heading: Float,
        soc: Double, sonarDepth: Double,
        isVoyageActive: Boolean,
        destination: String,
        distanceKm: Double
    ) = withContext(Dispatchers.IO) {
        // The FCM token and the vessel and captain names come from one DataStore snapshot, with ""
        // when unset.
        val prefs = context.dataStore.data.first()
        val fcmToken = prefs[FCM_TOKEN_KEY] ?: ""
        val vesselName = prefs[VESSEL_NAME_KEY] ?: ""
        val captainName = prefs[CAPTAIN_NAME_KEY] ?: ""
        // is_app_running comes from the separate "app_state" SharedPreferences file and is false
        // when it was never written.
        val isAppRunning = context.getSharedPreferences("app_state", android.content.Context.MODE_PRIVATE)
            .getBoolean("is_app_running", false)

        // license_id is filled with the licence key passed in. One body serves both the PATCH and
        // the POST below.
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
        val endpoints = listOf("https://www.riverpilot.example/pb", "https://${EndpointConfig.LAN_HOST}:8083/pb")
        for (baseUrl in endpoints) {
            try {
                // Traži postojeći zapis za ovu licencu (UPSERT)
                val safeLicense = licenseKey.replace("\\", "\\\\").replace("'", "\\'")
                // Backslashes are doubled before quotes are escaped, so the key cannot close the
                // quoted filter value early. Example: ab'c gives (license_id='ab\'c') before URL
                // encoding.
                val filterKey = java.net.URLEncoder.encode("(license_id='$safeLicense')", "UTF-8")
                // perPage=1 means only the first matching record is looked at.
                val filterUrl = "$baseUrl/api/collections/vessel_state/records?filter=$filterKey&perPage=1"
                val listResp  = apiClient.newCall(Request.Builder().url(filterUrl).get().build()).execute()
                val listRaw   = listResp.body?.string() ?: continue; listResp.close()
                val findObj = gson.fromJson(listRaw, com.google.gson.JsonObject::class.java) ?: continue
                val arr = findObj.getAsJsonArray("items")
                // When a record matches, its id is used to PATCH it; otherwise a new record is
                // POSTed. Once a record exists, repeated calls therefore update that same record.
                val existingId = if (arr != null && arr.size() > 0) arr[0].asJsonObject.get("id")?.asString else null

                val resp = if (existingId != null) {
                    apiClient.newCall(Request.Builder().url("$baseUrl/api/collections/vessel_state/records/$existingId").patch(body).build()).execute()
                } else {
                    apiClient.newCall(Request.Builder().url("$baseUrl/api/collections/vessel_state/records").post(body).build()).execute()
                }
                val raw = resp.body?.string() ?: continue; resp.close()
                // Success means the answer parses to an object with a non-blank id. runCatching
                // turns a non-JSON answer into null, and the next URL is then tried.
                val id = runCatching { gson.fromJson(raw, com.google.gson.JsonObject::class.java).get("id")?.asString }.getOrNull()
                if (!id.isNullOrBlank()) {
                    Log.d("RiverPilotNetwork", "syncVesselState: OK voyage=$isVoyageActive sog=$sog")
                    return@withContext
                }
            } catch (_: Exception) { /* probaj sljedeci */ }
        }
        // Reached only when no endpoint returned an id. The failure is logged here and reported
        // through CrashHandler, and nothing is thrown to the caller.
        Log.w("RiverPilotNetwork", "syncVesselState: all endpoints failed")
        com.example.riverpilot.selfhealing.data.CrashHandler.logError("syncVesselState", "Vessel state sync pao — svi endpointi nedostupni")
    }

    suspend fun pushRouteAnalytics(
        licenseKey: String,
        route: com.example.riverpilot.navigation.data.SavedRoute
    ) {
        withContext(Dispatchers.IO) {
            // This call resolves to the pushRouteAnalytics that takes the route first and the
            // repository second, not to this method, and it runs on the IO dispatcher.
            pushRouteAnalytics(route, this@AppRepository, licenseKey)
        }
    }

    suspend fun fetchChangelog(): List<ChangelogEntry> = withContext(Dispatchers.IO) {
        for (url in listOf("https://www.riverpilot.example/changelog.json", "https://${EndpointConfig.LAN_HOST}:8083/changelog.json")) {
            try {
                val response = apiClient.newCall(Request.Builder().url(url).build()).execute()
                val body = response.body?.string() ?: continue
                response.close()
                // A null parse result tries the next URL. An empty JSON array is returned at once
                // as an empty list.
                val entries = gson.fromJson<List<ChangelogEntry>>(
                    body, FetchChangelogType().type
                )
                if (entries != null) return@withContext entries
            } catch (_: Exception) {
                // Pokusaj sljedeci endpoint
            }
        }
        // Empty when neither URL gave a parsable list, so callers cannot tell that case from an
        // empty changelog.
        emptyList()
    }

    // ── Typed Results ─────────────────────────────────────────────────────────
    data class DeviceProfileResult(
        val found: Boolean,
        val captainName: String = "",
        val vesselName: String = "",
        val vesselReg: String = "",
        val boatLengthM: Double? = null,
        val enginePowerKw: Int? = null,
        val licenseKey: String = "",
    )

    /**
     * uploadFeedback sets ok false only together with error. On success, error stays "".
     */
    data class FeedbackResult(
        val ok: Boolean,
        val priority: Int = 0,
        val category: String = "",
        val summary: String = "",
        val error: String = "",
    )

    data class LogConfig(
        val tags: List<String>,
        val minLevel: String = "W",
        val flushRequested: Boolean = false,
        val isCustom: Boolean = false,
    )
}

/**
 * Declared at top level so every Context in the process shares one DataStore for the "settings"
 * file. DataStore does not allow two active instances on the same file.
 */
internal val Context.dataStore by androidx.datastore.preferences.preferencesDataStore(name = "settings")

/** The "settings" store of [context]; the same single instance as [Context.dataStore]. */
@JvmName("settingsDataStore")
internal fun getDataStore(context: Context): DataStore<Preferences> = context.dataStore

/**
 * version_code maps to build and changes maps to highlights. Because every parameter has a
 * default, Kotlin generates a no-arg constructor that Gson uses, so missing JSON fields keep these
 * defaults.
 */
data class ChangelogEntry(
    @SerializedName("version_code") val build: Int = 0,
    val version: String = "",
    val date: String = "",
    @SerializedName("changes") val highlights: List<String> = emptyList()
)
