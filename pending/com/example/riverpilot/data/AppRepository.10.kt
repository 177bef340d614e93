package com.example.riverpilot.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.buffer
import okio.sink
import org.json.JSONObject

class AppRepository(private val context: Context) {

    private val LAST_KNOWN_VERSION_KEY = stringPreferencesKey("last_known_version_code")
    private val FCM_TOKEN_KEY = stringPreferencesKey("fcm_token")
    private val ONBOARDING_DONE_KEY = booleanPreferencesKey("onboarding_completed")
    private val INTRO_SEEN_KEY = booleanPreferencesKey("intro_seen")
    private val BOAT_LENGTH_KEY = stringPreferencesKey("boat_length_m")
    private val ENGINE_POWER_KEY = stringPreferencesKey("engine_power_kw")

    private val gson = Gson()
    private val apiClient = OkHttpClient()

    val fcmTokenFlow: Flow<String?> = context.dataStore.data.map { it[FCM_TOKEN_KEY] }
    val onboardingCompletedFlow: Flow<Boolean> = context.dataStore.data.map { it[ONBOARDING_DONE_KEY] ?: false }
    val introSeenFlow: Flow<Boolean> = context.dataStore.data.map { it[INTRO_SEEN_KEY] ?: false }
    val boatLengthFlow: Flow<Double?> = context.dataStore.data.map { it[BOAT_LENGTH_KEY]?.toDoubleOrNull() }
    val enginePowerFlow: Flow<Int?> = context.dataStore.data.map { it[ENGINE_POWER_KEY]?.toIntOrNull() }

    suspend fun saveLastKnownVersion(versionCode: Int) {
        context.dataStore.edit { prefs ->
            prefs[LAST_KNOWN_VERSION_KEY] = versionCode.toString()
        }
    }

    suspend fun saveFcmToken(token: String) {
        context.dataStore.edit { prefs ->
            prefs[FCM_TOKEN_KEY] = token
        }
    }

    suspend fun setOnboardingCompleted(): Preferences =
        context.dataStore.edit { prefs ->
            prefs[ONBOARDING_DONE_KEY] = true
        }

    suspend fun lookupDeviceProfile(deviceId: String): DeviceProfileResult =
        withContext(Dispatchers.IO) {
            val baseUrls = listOf(
                "https://www.backend.example/pb/api/rp/lookup-by-device",
                "http://192.168.1.200:8083/pb/api/rp/lookup-by-device"
            )

            // Try each endpoint in turn; the first successful answer decides the result.
            for (baseUrl in baseUrls) {
                try {
                    val url = "$baseUrl?device_id=${URLEncoder.encode(deviceId, "UTF-8")}"
                    val request = Request.Builder()
                        .url(url)
                        .get()
                        .build()

                    val response = apiClient.newCall(request).execute()
                    if (!response.isSuccessful) {
                        response.close()
                        continue
                    }

                    val body = response.body?.string() ?: ""
                    response.close()

                    val json = JSONObject(body)
                    val found = json.optBoolean("found", false)

                    if (found) {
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
            DeviceProfileResult(found = false)
        }


    suspend fun setIntroSeen(): Preferences =
        context.dataStore.edit { prefs ->
            prefs[INTRO_SEEN_KEY] = true
        }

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
        val urls = listOf(
            "https://www.backend.example/pb/api/rp/update-profile",
            "http://192.168.1.200:8083/pb/api/rp/update-profile"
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
                if (ok) return@withContext true
            } catch (e: Exception) {
                continue
            }
        }
        false
    }

    suspend fun registerFcmToken(licenseId: String, token: String): Boolean = withContext(Dispatchers.IO) {
        val urls = listOf(
            "https://www.backend.example/pb/api/rp/register-fcm",
            "http://192.168.1.200:8083/pb/api/rp/register-fcm"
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

    suspend fun downloadApk(url: String, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "updates").apply {
            if (!exists()) mkdirs()
        }
        val outputApk = File(cacheDir, "App_Update.apk")

        if (outputApk.exists()) {
            outputApk.delete()
        }

        val request = Request.Builder().url(url).build()
        val response = apiClient.newCall(request).execute()

        if (!response.isSuccessful) {
            response.close()
            throw Exception("Failed to download APK: ${response.code}")
        }

        val body = response.body ?: throw Exception("Response body is null")
        val totalBytes = body.contentLength().toFloat()
        var downloadedBytes = 0f

        body.source().use { source ->
            outputApk.sink().buffer().use { sink ->
                val buffer = okio.Buffer()
                while (true) {
                    val readCount = source.read(buffer, 8192)
                    if (readCount == -1L) break

                    sink.write(buffer, readCount)
                    downloadedBytes += readCount
                    // Progress is only reported when the server sends a content length
                    if (totalBytes > 0) {
                        onProgress(downloadedBytes / totalBytes)
                    }
                }
                sink.flush()
            }
        }
        outputApk
    }
}
