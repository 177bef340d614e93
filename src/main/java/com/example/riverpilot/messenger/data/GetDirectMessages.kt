/*
 * Fetches direct messages between two keys with the same host fallback as fetchContacts, parsing
 * each item through the repository's parseChatMessage.
 */
package com.example.riverpilot.messenger.data

import com.google.gson.JsonObject
import okhttp3.Request
import com.example.riverpilot.data.EndpointConfig

/**
 * Dohvati direktne poruke između dva korisnika.
 */
suspend fun fetchDirectMessages(
    myKey: String,
    otherKey: String,
    repository: CommsRepository,
): List<ChatMessage>? {
    for (base in listOf("https://www.harborlink.example", "https://${EndpointConfig.LAN_HOST}:8083")) {
        try {
            val req = Request.Builder()
                .url("$base/api/privatni-kanal/messages?key=$myKey&other_key=$otherKey")
                .get().build()
            val resp = repository.apiClient.newCall(req).execute()
            if (!resp.isSuccessful) { resp.close(); continue }
            val body = resp.body?.string() ?: continue
            resp.close()
            val json = repository.gson.fromJson(body, JsonObject::class.java) ?: continue
            // A missing items array gives an empty list; if parseChatMessage throws on any item,
            // the whole response is dropped and the next host is tried.
            return json.getAsJsonArray("items")?.map { repository.parseChatMessage(it.asJsonObject) } ?: emptyList()
        } catch (_: Exception) {}
    }
    // Null signals that every host failed.
    return null
}
