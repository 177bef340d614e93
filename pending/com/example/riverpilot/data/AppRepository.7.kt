package com.example.riverpilot.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

/**
 * Each save writes one key in its own edit transaction. Saving two settings is two separate
 * writes, so a reader can see one without the other.
 */
class AppRepository(private val context: Context) {

    private val BATTERY_SOURCE_KEY      = stringPreferencesKey("battery_source")
    private val SONAR_SOURCE_KEY        = stringPreferencesKey("sonar_source")
    private val GPS_LINK_KEY            = stringPreferencesKey("gps_link")
    private val CONN_PROFILE_KEY        = stringPreferencesKey("connection_profile")

    private val ESP_AP_SSID_KEY         = stringPreferencesKey("esp_ap_ssid")
    private val WEATHER_SOURCE_KEY      = stringPreferencesKey("weather_source")
    private val OWM_API_KEY_KEY         = stringPreferencesKey("owm_api_key")
    private val MQTT_HOST_KEY           = stringPreferencesKey("mqtt_host")

    // IENC chart sublayer enables (set of layer keys).
    private val IENC_ENABLED_LAYERS_KEY = stringSetPreferencesKey("ienc_enabled_layers")
    // One-shot migration flags for the stored IENC layer set.
    private val IENC_LAYERS_V2_MIGRATED_KEY = booleanPreferencesKey("ienc_layers_v2_migrated")
    private val IENC_LAYERS_V3_MIGRATED_KEY = booleanPreferencesKey("ienc_layers_v3_migrated")

    private val ORIENTATION_KEY         = stringPreferencesKey("orientation_lock")

    suspend fun saveOrientationLock(value: String) {
        context.dataStore.edit { it[ORIENTATION_KEY] = value }
    }

    suspend fun saveIencEnabledLayers(layers: Set<String>) {
        // This replaces the whole stored set, so an empty set clears every enabled layer. The set
        // then still counts as stored for the migration.
        context.dataStore.edit { it[IENC_ENABLED_LAYERS_KEY] = layers }
    }

    /**
     * Adds the aggregate live-layer defaults, then the point-overlay defaults,
     * to the stored IENC layer set, each exactly once. When no set is stored
     * yet, only the migration flags are set.
     */
    suspend fun migrateIencLayersV2() {
        // Both migration steps run in one edit transaction, so the V2 and V3 additions are written
        // together or not at all, and V2 is always applied before V3.
        context.dataStore.edit { prefs ->
            val already = prefs[IENC_LAYERS_V2_MIGRATED_KEY] == true
            if (!already) {
                val stored = prefs[IENC_ENABLED_LAYERS_KEY]
                // When no set is stored, the set stays absent instead of becoming just the
                // defaults, and the flag is still written, so these defaults are never merged in
                // later.
                if (stored != null) prefs[IENC_ENABLED_LAYERS_KEY] = stored + AGGREGATE_LIVE_DEFAULTS
                prefs[IENC_LAYERS_V2_MIGRATED_KEY] = true
            }
            if (prefs[IENC_LAYERS_V3_MIGRATED_KEY] != true) {
                val stored = prefs[IENC_ENABLED_LAYERS_KEY]
                // This reads the set again after the V2 step, so it sees the aggregate defaults
                // added just before. Set union means a layer the user already has is not
                // duplicated.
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

}
