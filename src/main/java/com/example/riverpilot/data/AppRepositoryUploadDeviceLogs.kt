/*
 * Builds one JSON body from the buffered DeviceLogger entries, the license key, the device id and
 * the build number, then POSTs it to each URL in order until one returns a success status. An
 * exception or non-success status moves on to the next URL. False means either nothing was
 * buffered or every URL failed, in which case the entries stay in the logger.
 */
package com.example.riverpilot.data

import android.util.Log
import com.example.riverpilot.BuildConfig
import com.example.riverpilot.selfhealing.data.DeviceLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Šalje lokalne logove uređaja na server, redom po adresama.
 * Ako upload uspe, DeviceLogger se briše.
 */
suspend fun AppRepository.uploadDeviceLogs(licenseKey: String, deviceId: String): Boolean {
    val jsonEntries = DeviceLogger.toJson()
    // An empty JSON array means there is nothing to send, so no request is made.
    if (jsonEntries == "[]") return false

    // Only the two strings are quoted and escaped; build and entries go in raw, so toJson must
    // already yield a valid JSON array.
    val body = """{"license_key":${JSONObject.quote(licenseKey)},"device_id":${JSONObject.quote(deviceId)},"build":${BuildConfig.BUILD_NUMBER},"entries":$jsonEntries}"""
    val requestBody = body.toByteArray().toRequestBody("application/json".toMediaType())

    val urls = listOf(
        "https://api.vesselhub.example/api/device-logs",
        "https://${EndpointConfig.LAN_HOST}:8083/api/device-logs"
    )

    for (url in urls) {
        try {
            val request = Request.Builder().url(url).post(requestBody).build()
            val response = apiClient.newCall(request).execute()
            val ok = response.isSuccessful
            // The response is closed before the check so the connection is released whether or not
            // the call succeeded.
            response.close()
            if (ok) {
                Log.d("DeviceLogger", "Logovi uploadovani na server (${DeviceLogger.size()} unosa)")
                // The size is read in the log line before this clear, so the message reports how
                // many entries were uploaded.
                DeviceLogger.clear()
                return true
            }
        } catch (_: Exception) {}
    }
    return false
}
