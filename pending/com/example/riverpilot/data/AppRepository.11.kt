package com.example.riverpilot.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AppRepository(private val context: Context) {

    val voiceAssistantModelFlow: Flow<String?> = getDataStore(context).data.map { it[VOICE_ASSISTANT_MODEL] }
    val activeMeteoServiceFlow: Flow<String?> = getDataStore(context).data.map { it[ACTIVE_METEO_SERVICE] }
    val meteoServicesJsonFlow: Flow<String?> = getDataStore(context).data.map { it[METEO_SERVICES_JSON] }
    val systemConfigCachedAtFlow: Flow<Long?> = getDataStore(context).data.map { it[SYSTEM_CONFIG_CACHED_AT] }
    val countryFlow: Flow<String?> = getDataStore(context).data.map { it[COUNTRY] }

    val allowedLayersByCountryFlow: Flow<Map<String, Set<String>>> =
        getDataStore(context).data.map { preferences ->
            val json = preferences[ALLOWED_LAYERS_BY_COUNTRY]
            if (json.isNullOrBlank()) {
                emptyMap()
            } else {
                try {
                    gson.fromJson(json, object : TypeToken<Map<String, Set<String>>>() {}.type)
                        ?: emptyMap<String, Set<String>>()
                } catch (e: Exception) {
                    emptyMap()
                }
            }
        }

    val defaultMapZoomFlow: Flow<Double?> = getDataStore(context).data.map { it[DEFAULT_MAP_ZOOM] }
    val voiceAssistantPromptFlow: Flow<String?> = getDataStore(context).data.map { it[VOICE_ASSISTANT_PROMPT] }
    val voiceAssistantPromptVersionFlow: Flow<Int?> = getDataStore(context).data.map { it[VOICE_ASSISTANT_PROMPT_VERSION] }

    private val gson = Gson()
    private val apiClient = OkHttpClient.Builder()
        .build()

    suspend fun fetchSystemConfig(): String? = withContext(Dispatchers.IO) {
        val urls = listOf(
            "https://www.config-host.example/admin-config/system-config",
            "http://192.168.1.200:8083/admin-config/system-config"
        )
        for (url in urls) {
            try {
                val resp = apiClient.newCall(Request.Builder().url(url).addHeader("X-Upload-Key", "YOUR_UPLOAD_KEY").get().build()).execute()
                val statusCode = resp.code
                val raw = resp.body?.string() ?: continue
                resp.close()
                val obj = gson.fromJson(raw, com.google.gson.JsonObject::class.java) ?: run {
                    if (statusCode >= 500) {
                        android.util.Log.w("RiverPilotNetwork", "fetchSystemConfig: $url HTTP $statusCode — vratio non-JSON")
                        com.example.riverpilot.selfhealing.data.CrashHandler.logError("fetchSystemConfig", "Server error HTTP $statusCode — $url vratio non-JSON umesto config-a")
                    }
                    continue
                }

                val geminiKey = obj.get("gemini_api_key")?.asString ?: ""
                val mqttHost = obj.get("mqtt_host")?.asString ?: ""
                val mqttPort = obj.get("mqtt_port")?.asString ?: ""
                val mqttUser = obj.get("mqtt_user")?.asString ?: ""
                val mqttPass = obj.get("mqtt_pass")?.asString ?: ""
                val mqttTopic = obj.get("mqtt_topic")?.asString ?: ""
                val mqttSonarTopic = obj.get("mqtt_sonar_topic")?.asString ?: ""
                val sonarIp = obj.get("sonar_ip")?.asString ?: ""
                val updateInterval = obj.get("update_check_interval")?.asString ?: ""

                val activeMeteoService = obj.get("active_meteo_service")?.asString ?: "open-meteo"
                val meteoServicesJson = obj.get("meteo_services")?.toString() ?: "[]"
                val country = obj.get("country")?.asString ?: "RS"

                val defaultMapZoom = obj.get("default_map_zoom")?.asDouble ?: 0.0
                val landingUrl = obj.get("marketing_landing_url")?.takeIf { !it.isJsonNull }?.asString ?: ""

                val voiceAssistantPrompt = obj.get("voice_assistant_prompt")?.asString ?: ""
                val voiceAssistantPromptVersion = obj.get("voice_assistant_prompt_version")?.asInt ?: 1
                val voiceAssistantModel = obj.get("voice_assistant_model")?.asString ?: ""

                var owmApiKey = ""
                try {
                    val servicesList = gson.fromJson(meteoServicesJson, Array<MeteoServiceConfig>::class.java)
                    val owmConfig = servicesList?.find { it.provider == "owm" }
                    owmApiKey = owmConfig?.apiKey ?: ""
                } catch (e: Exception) {
                    // Unparsable meteo services leave the OWM key empty
                }

                getDataStore(context).edit { prefs ->
                    if (geminiKey.isNotBlank()) prefs[GEMINI_API_KEY] = geminiKey
                    if (owmApiKey.isNotBlank()) prefs[OPENWEATHER_API_KEY] = owmApiKey
                    if (mqttHost.isNotBlank()) prefs[MQTT_HOST] = mqttHost
                    if (mqttPort.isNotBlank()) prefs[MQTT_PORT] = mqttPort.toIntOrNull() ?: 8883
                    if (mqttUser.isNotBlank()) prefs[MQTT_USER] = mqttUser
                    if (mqttPass.isNotBlank()) prefs[MQTT_PASS] = mqttPass
                    if (mqttTopic.isNotBlank()) prefs[MQTT_TOPIC] = mqttTopic
                    if (mqttSonarTopic.isNotBlank()) prefs[MQTT_SONAR_TOPIC] = mqttSonarTopic
                    if (sonarIp.isNotBlank()) prefs[SONAR_IP_ADDRESS] = sonarIp
                    if (updateInterval.isNotBlank()) prefs[UPDATE_CHECK_INTERVAL] = updateInterval
                    if (activeMeteoService.isNotBlank()) prefs[ACTIVE_METEO_SERVICE] = activeMeteoService
                    if (meteoServicesJson.isNotBlank() && meteoServicesJson != "[]") prefs[METEO_SERVICES_JSON] = meteoServicesJson
                    prefs[SYSTEM_CONFIG_JSON] = raw
                    
                    prefs[SYSTEM_CONFIG_CACHED_AT] = System.currentTimeMillis()
                    if (country.isNotBlank()) prefs[COUNTRY] = country

                    if (defaultMapZoom > 0.0) prefs[DEFAULT_MAP_ZOOM] = defaultMapZoom
                    prefs[MARKETING_LANDING_URL] = landingUrl
                    
                    if (voiceAssistantPrompt.isNotBlank()) {
                        prefs[VOICE_ASSISTANT_PROMPT] = voiceAssistantPrompt
                    }
                    prefs[VOICE_ASSISTANT_PROMPT_VERSION] = voiceAssistantPromptVersion
                    if (voiceAssistantModel.isNotBlank()) {
                        prefs[VOICE_ASSISTANT_MODEL] = voiceAssistantModel
                    }
                }
                android.util.Log.d("RiverPilotNetwork", "System config osvežen sa servera, keširano lokalno")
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
            "http://192.168.1.200:8083/admin-config/demo-location"
        )
        for (url in urls) {
            try {
                val resp = apiClient.newCall(Request.Builder().url(url).get().build()).execute()
                val raw = resp.body?.string() ?: continue
                resp.close()
                val obj = gson.fromJson(raw, com.google.gson.JsonObject::class.java) ?: continue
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

}
