package com.example.riverpilot.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AppRepository(private val context: Context) {

    private val gson = Gson()

    private val apiClient = OkHttpClient()

    private val LICENSE_CACHE_KEY = stringPreferencesKey("license_cache")
    private val LICENSE_KEY_KEY = stringPreferencesKey("license_key")

    companion object {
        private const val PB_BASE = "https://api.licensing.example/pb"
        private const val PB_LOCAL = "http://192.168.1.200:8083/pb"
    }

    suspend fun saveLicenseCache(info: LicenseInfo) {
        val json = JsonObject().apply {
            addProperty("licenseId", info.licenseId)
            addProperty("key", info.key)
            addProperty("userName", info.userName)
            addProperty("expiresAt", info.expiresAt ?: "")
            addProperty("cachedAt", info.cachedAt)
            info.cohort?.let { addProperty("cohort", it) }
            info.founderSeq?.let { addProperty("founderSeq", it) }
            add("modules", JsonArray().apply {
                info.modules.forEach { add(it.id) }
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
                val respBody = response.body?.string() ?: continue
                response.close()
                val json = gson.fromJson(respBody, JsonObject::class.java) ?: continue
                if (json["valid"]?.asBoolean != true) return@withContext null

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
                    json.getAsJsonArray("peek_elements")?.map { it.asString }
                        ?.filter { it.isNotBlank() }
                        ?.takeIf { it.isNotEmpty() }
                        ?: listOf("sog", "avg_speed", "distance")
                } catch (_: Exception) { listOf("sog", "avg_speed", "distance") }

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
                if (json["success"]?.asBoolean != true) continue
                val key = json["key"]?.asString ?: continue
                // Ihned validuj key a vráti LicenseInfo
                return@withContext validateLicenseKey(key, deviceId)
            } catch (_: Exception) {
                continue
            }
        }
        return@withContext null
    }
}
