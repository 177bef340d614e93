/*
 * Sends help questions and loads help chat history over HTTPS, trying a public endpoint first and
 * a LAN host second. Both calls run on the IO dispatcher and share one OkHttp client and one Gson.
 * Each call stops at the first endpoint that gives a usable reply. Per-endpoint failures are
 * swallowed; ask then reports a failed HelpAskResult, and history returns an empty list.
 */
package com.example.riverpilot.helpassistant.data

import android.content.Context

import com.example.riverpilot.BuildConfig
import com.google.gson.Gson
import com.google.gson.JsonObject

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.example.riverpilot.data.EndpointConfig

class HelpRepository(private val context: Context) {
    private val gson = Gson()
    private val jsonMedia = "application/json".toMediaType()
    /**
     * Reads may take up to 120 seconds, so a slow first endpoint can delay the fallback by that
     * long.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // Endpoints are tried in order until one of them answers.
    private fun askUrls(): List<String> = listOf(
        "https://www.help-portal.example/api/help/ask",
        "https://${EndpointConfig.LAN_HOST}:8083/api/help/ask",
    )

    /**
     * The key is URL-encoded once, so characters such as & or spaces cannot break the query; both
     * URLs ask for at most 200 items.
     */
    private fun historyUrls(key: String): List<String> {
        val enc = URLEncoder.encode(key, "UTF-8")
        return listOf(
            "https://www.help-portal.example/api/help/history?license_key=$enc&limit=200",
            "https://${EndpointConfig.LAN_HOST}:8083/api/help/history?license_key=$enc&limit=200",
        )
    }

    suspend fun ask(licenseKey: String, userName: String, vesselName: String, messageText: String, isVoice: Boolean): HelpAskResult = withContext(Dispatchers.IO) {
        val payload = gson.toJson(mapOf(
            "license_key" to licenseKey,
            "user_name" to userName,
            "vessel_name" to vesselName,
            "message_text" to messageText,
            "is_voice" to isVoice,
            "source" to "android_app",
            "build_number" to BuildConfig.BUILD_NUMBER,
        ))
        // The body is built once and posted to each endpoint in turn.
        val body = payload.toByteArray(Charsets.UTF_8).toRequestBody(jsonMedia)
        for (url in askUrls()) {
            try {
                val req = Request.Builder().url(url).post(body).build()
                val resp = client.newCall(req).execute()
                // A response with no body moves on to the next endpoint.
                val raw = resp.body?.string() ?: continue
                resp.close()
                // A non-2xx status falls through to the next URL; only a 2xx reply that parses as
                // a JSON object ends the loop.
                if (resp.isSuccessful) {
                    val obj = gson.fromJson(raw, JsonObject::class.java) ?: continue
                    // A successful reply without an answer field still counts as ok, with an empty
                    // answer.
                    return@withContext HelpAskResult(ok = true, answer = obj.get("answer")?.asString ?: "")
                }
            } catch (_: Exception) { }
        }
        // Reached when every endpoint threw, had no body, failed, or returned an empty parse.
        HelpAskResult(ok = false, error = "Server nedostupan")
    }

    suspend fun history(licenseKey: String): List<HelpMessage> = withContext(Dispatchers.IO) {
        // A blank key returns no history without any network call.
        if (licenseKey.isBlank()) return@withContext emptyList()
        for (url in historyUrls(licenseKey)) {
            try {
                val req = Request.Builder().url(url).get().build()
                val resp = client.newCall(req).execute()
                val raw = resp.body?.string() ?: continue
                resp.close()
                if (!resp.isSuccessful) continue
                val obj = gson.fromJson(raw, JsonObject::class.java) ?: continue
                // A reply without an items array tries the next endpoint.
                val items = obj.getAsJsonArray("items") ?: continue
                return@withContext items.map {
                    val item = it.asJsonObject
                    item.entrySet().removeIf { e -> e.value.isJsonNull } // a JSON null field takes its default
                    // Server snake_case fields map onto HelpMessage; for example, an item with
                    // role null loses that field above and becomes "user".
                    HelpMessage(
                        id = item.get("id")?.asString ?: "",
                        role = item.get("role")?.asString ?: "user",
                        text = item.get("message_text")?.asString ?: "",
                        isVoice = item.get("is_voice")?.asBoolean ?: false,
                        timestamp = item.get("created_at")?.asString ?: "",
                    )
                }
            } catch (_: Exception) { }
        }
        // Endpoint failure yields the same empty list as a history with no items.
        emptyList()
    }
}
