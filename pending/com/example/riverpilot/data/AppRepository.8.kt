package com.example.riverpilot.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AppRepository(private val context: Context, private val telemetryDao: TelemetryDao) {
    
    private val MQTT_PORT_KEY = stringPreferencesKey("mqtt_port")
    private val MQTT_USER_KEY = stringPreferencesKey("mqtt_user")
    private val MQTT_PASS_KEY = stringPreferencesKey("mqtt_pass")
    private val MQTT_TOPIC_KEY = stringPreferencesKey("mqtt_topic")
    private val MQTT_SONAR_TOPIC_KEY = stringPreferencesKey("mqtt_sonar_topic")
    private val VOICE_REPORT_CONFIG_KEY = stringPreferencesKey("voice_report_config")
    private val UPDATE_CHECK_INTERVAL_KEY = stringPreferencesKey("update_check_interval")
    private val UPDATE_CHANNEL_KEY = stringPreferencesKey("update_channel")
    private val LICENSE_KEY_KEY = stringPreferencesKey("license_key")
    
    private val gson = Gson()

    /**
     * Bounds each channel request; a dead endpoint costs at most about 10 s to connect plus 15 s
     * per read before the next URL is tried.
     */
    private val apiClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /**
     * With no stored value the version reads as 1, not 0.
     */
    val lastKnownVersionFlow: Flow<Int> = context.dataStore.data.map { preferences ->
        preferences[intPreferencesKey("last_known_version")] ?: 1
    }

    val updateCheckIntervalFlow: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[UPDATE_CHECK_INTERVAL_KEY] ?: "Co 6 godzin"
    }

    val updateChannelFlow: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[UPDATE_CHANNEL_KEY] ?: "main"
    }

    /**
     * Blank stored keys are treated as absent, so saving "" effectively clears the license key for
     * readers.
     */
    val licenseKeyFlow: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[LICENSE_KEY_KEY]?.takeIf { it.isNotBlank() }
    }

    val landingUrlFlow: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[stringPreferencesKey("landing_url")]?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns null unless the cached active flag is true; the other fields may each still be null
     * when active.
     */
    val licenseCacheFlow: Flow<LicenseInfo?> = context.dataStore.data.map { preferences ->
        val active = preferences[booleanPreferencesKey("license_active")] ?: false
        if (!active) return@map null
        LicenseInfo(
            name = preferences[stringPreferencesKey("license_name")],
            givenName = preferences[stringPreferencesKey("license_givenName")],
            surname = preferences[stringPreferencesKey("license_surname")],
            validUntil = preferences[stringPreferencesKey("license_validUntil")],
            active = true
        )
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
    
    /**
     * Stored as a Gson JSON string under one key; renaming fields in VoiceReportConfig changes the
     * stored JSON shape.
     */
    suspend fun saveVoiceReportConfig(config: VoiceReportConfig) {
        context.dataStore.edit { preferences ->
            preferences[VOICE_REPORT_CONFIG_KEY] = gson.toJson(config)
        }
    }
    
    suspend fun insertTelemetrySnapshot(snapshot: TelemetrySnapshot) {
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
        // The blocking execute() calls run on the IO dispatcher so callers may invoke this from
        // the main thread.
        return withContext(Dispatchers.IO) {
            val providerUrl = "https://www.channels-host.example/api/build-channels"
            val localUrl = "http://192.168.1.200:8083/api/build-channels"

            // Order matters: the remote endpoint is tried before the LAN one, and a failure,
            // non-2xx status, null body or empty/null parsed list on either just moves on to the
            // next URL.
            for (url in listOf(providerUrl, localUrl)) {
                try {
                    val response = apiClient.newCall(Request.Builder().url(url).build()).execute()
                    if (response.isSuccessful) {
                        val jsonStr = response.body?.string()
                        // The body is read fully before closing; closing first would make string()
                        // fail and fall into the catch.
                        response.close()
                        if (jsonStr != null) {
                            // Gson loses generic element types at runtime, so the
                            // List<BuildChannel> type is built explicitly; a plain List::class
                            // would yield maps instead of BuildChannel objects.
                            val listType = TypeToken.getParameterized(List::class.java, BuildChannel::class.java).type
                            val dbList: List<BuildChannel>? = gson.fromJson(jsonStr, listType)
                            // An empty array counts as a miss, so a server returning "[]" never
                            // hides the fallback list.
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

}
