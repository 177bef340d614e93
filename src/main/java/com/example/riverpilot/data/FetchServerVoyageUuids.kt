package com.example.riverpilot.data

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Fetches voyage log UUIDs from the PocketBase server for the given license key.
 *
 * Returns null if no server gave a usable answer.
 */
internal suspend fun AppRepository.fetchServerVoyageUuids(licenseKey: String): Set<String>? {
    // Escape the key so it cannot break out of the quoted filter value
    val safeKey = licenseKey.replace("\\", "\\\\").replace("'", "\\'")
    // Requesting only the uuid field keeps the response small. At most 500 UUIDs are read, with no
    // further pages.
    val params = mapOf(
        "filter" to "(user_id='$safeKey')",
        "perPage" to "500",
        "fields" to "uuid"
    )
    val urlPrimary = pbListUrl("https://www.nav-backend.example/pb", "voyage_logs", params).toString()
    val urlFallback = pbListUrl("https://${EndpointConfig.LAN_HOST}:8083/pb", "voyage_logs", params).toString()

    for (url in listOf(urlPrimary, urlFallback)) {
        try {
            val req = Request.Builder().url(url).get().build()
            val resp = withContext(Dispatchers.IO) { apiClient.newCall(req).execute() }
            val body = resp.body?.string() ?: continue
            resp.close()
            val json = gson.fromJson(body, JsonObject::class.java) ?: continue
            val items = json.get("items")?.asJsonArray ?: continue
            val uuids = mutableSetOf<String>()
            for (i in 0 until items.size()) {
                // Missing or blank uuids are ignored, and duplicates collapse in the set.
                val uuid = items[i].asJsonObject.get("uuid")?.asString?.takeIf { it.isNotBlank() }
                if (uuid != null) uuids.add(uuid)
            }
            // An empty set means the server answered with no voyages; null means neither server
            // answered.
            return uuids
        } catch (_: Exception) { /* try fallback */ }
    }
    return null
}
