/*
 * Asks the public server, then the LAN host, for the backup timestamp tied to a license key, and
 * returns updated_ms from the first reply with ok true, or 0 when no reply gives one.
 */
package com.example.riverpilot.data

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun AppRepository.checkSettingsUpdatedAt(licenseKey: String): Long = withContext(Dispatchers.IO) {
    val urls = listOf(
        "https://www.update-server.example/pb/api/rp/backup/check?key=$licenseKey",
        "https://${EndpointConfig.LAN_HOST}:8083/pb/api/rp/backup/check?key=$licenseKey"
    )
    for (url in urls) {
        try {
            val resp = apiClient.newCall(Request.Builder().url(url).get().build()).execute()
            val body = resp.body?.string() ?: continue
            resp.close()
            val json = gson.fromJson(body, JsonObject::class.java) ?: continue
            // A missing updated_ms still returns 0 here without trying the next server.
            if (json.get("ok")?.asBoolean == true) return@withContext json.get("updated_ms")?.asLong ?: 0L
        } catch (_: Exception) {}
    }
    0L
}
