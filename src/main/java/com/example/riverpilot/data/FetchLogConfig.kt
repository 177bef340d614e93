/*
 * Fetches a device's logging configuration by trying a public backend and then a LAN host in turn.
 * It returns the first response that parses, or null when both attempts fail.
 */
package com.example.riverpilot.data

import com.example.riverpilot.selfhealing.data.DeviceLogger
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** GET log config z backenda. */
internal suspend fun AppRepository.fetchLogConfig(deviceId: String): AppRepository.LogConfig? {
    val urls = listOf(
        "https://www.nav-backend.example/api/log-config/${deviceId}",
        "https://${EndpointConfig.LAN_HOST}:8083/api/log-config/${deviceId}"
    )
    for (url in urls) {
        try {
            val req = Request.Builder().url(url).get().build()
            val resp = withContext(Dispatchers.IO) { apiClient.newCall(req).execute() }
            // A non-2xx status, a missing body or a JSON null body moves on to the next URL, as
            // does any exception caught below.
            if (!resp.isSuccessful) { resp.close(); continue }
            val body = resp.body?.string() ?: run { resp.close(); continue }
            resp.close()
            val obj = gson.fromJson(body, JsonObject::class.java) ?: continue
            // Absent fields default to the standard tags, level "W" and false flags; a tags array
            // holding only blanks gives an empty list.
            val tags = obj.getAsJsonArray("tags")?.map { it.asString }?.filter { it.isNotBlank() }
                ?: DeviceLogger.STANDARD_TAGS.toList()
            val minLevel = obj.get("min_level")?.asString ?: "W"
            val flush = obj.get("flush_requested")?.asBoolean ?: false
            val isCustom = obj.get("is_custom")?.asBoolean ?: false
            return AppRepository.LogConfig(tags, minLevel, flush, isCustom)
        } catch (_: Exception) { /* try next */ }
    }
    return null
}
