/*
 * Reads whether a key is online and when it was last seen, asking the public host and then the LAN
 * host, and returning from the first that yields a JSON object.
 */
package com.example.riverpilot.messenger.data

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import com.example.riverpilot.data.EndpointConfig

suspend fun CommsRepository.fetchPresence(key: String): PresenceInfo = withContext(Dispatchers.IO) {
    val urls = listOf("https://www.api-host.example", "https://${EndpointConfig.LAN_HOST}:8083")
    for (url in urls) {
        try {
            // key ide kao kodirani segment putanje
            val presenceUrl = "$url/api/privatni-kanal/presence".toHttpUrl().newBuilder()
                .addPathSegment(key).build()
            val req = Request.Builder().url(presenceUrl).get().build()
            val resp = apiClient.newCall(req).execute()
            if (!resp.isSuccessful) { resp.close(); continue }
            val body = resp.body?.string() ?: continue
            resp.close()
            val j = gson.fromJson(body, JsonObject::class.java) ?: continue
            // Missing fields give offline and an empty lastSeenAt; when both hosts fail,
            // PresenceInfo() is returned instead of null, so callers get no nullable result to
            // check.
            return@withContext PresenceInfo(
                online = j.get("online")?.asBoolean ?: false,
                lastSeenAt = j.get("last_seen_at")?.asString ?: "",
            )
        } catch (_: Exception) {}
    }
    PresenceInfo()
}
