/*
 * Fetches update metadata for a release channel on the IO dispatcher, tries the candidate URLs in
 * order, and returns the first reply that parses into UpdateInfo, or null if every attempt fails.
 */
package com.example.riverpilot.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun AppRepository.checkForUpdate(channel: String): UpdateInfo? = withContext(Dispatchers.IO) {
    // Slashes and underscores both become hyphens, so channel beta/x_y reads version-beta-x-y.
    val slug = channel.replace("/", "-").replace("_", "-")
    val urls = if (channel == "main") {
        // main channel tries the public server first, then the local network
        listOf(
            "https://www.update-server.example/api/version.json",
            "https://${EndpointConfig.LAN_HOST}:8083/api/version.json"     // local network
        )
    } else {
        // other channels use a per-channel version file on the public server
        listOf("https://www.update-server.example/api/version-$slug.json")
    }
    for (url in urls) {
        try {
            val resp = apiClient.newCall(Request.Builder().url(url).build()).execute()
            // A non-2xx reply falls through to the next URL.
            if (!resp.isSuccessful) { resp.close(); continue }
            val body = resp.body?.string() ?: continue
            resp.close()
            // Gson yields null for an empty body, which also moves on to the next URL.
            val result = gson.fromJson(body, UpdateInfo::class.java)
                ?: continue
            Log.d("RiverPilotNetwork", "Update check OK via $url — build ${result.build}")
            return@withContext result
        } catch (e: Exception) {
            Log.d("RiverPilotNetwork", "Update check failed ($url): ${e.message}")
        }
    }
    null
}
