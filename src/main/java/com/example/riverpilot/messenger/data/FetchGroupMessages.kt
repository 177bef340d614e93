/*
 * Fetches a group's chat messages for the given key, using the same two-host fallback as the
 * sibling fetchers, and turns each element of the reply's items array into a ChatMessage through
 * parseChatMessage.
 */
package com.example.riverpilot.messenger.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.google.gson.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import com.example.riverpilot.data.EndpointConfig

/** Dohvati poruke grupnog chata. key = posiljatelj (membership). */
internal suspend fun CommsRepository.fetchGroupMessages(
    groupId: String,
    myKey: String,
): List<ChatMessage>? = withContext(Dispatchers.IO) {
    for (url in listOf("https://www.api-host.example", "https://${EndpointConfig.LAN_HOST}:8083")) {
        try {
            // groupId i key se kodiraju da ne mogu promijeniti putanju ili upit
            val messagesUrl = "$url/api/kanal77/groups".toHttpUrl().newBuilder()
                .addPathSegment(groupId).addPathSegment("messages")
                .addQueryParameter("key", myKey).build()
            val req = Request.Builder()
                .url(messagesUrl).get().build()
            val resp = apiClient.newCall(req).execute()
            if (!resp.isSuccessful) { resp.close(); continue }
            val body = resp.body?.string() ?: continue
            resp.close()
            val j = gson.fromJson(body, JsonObject::class.java) ?: continue
            // A reply without items still counts as an answer: the function returns an empty list
            // and stops, and null is kept for when neither host gave a usable reply.
            val items = j.getAsJsonArray("items") ?: return@withContext emptyList()
            // If parsing any one element throws, the whole host attempt is dropped and the next
            // host is tried.
            return@withContext items.map { parseChatMessage(it.asJsonObject) }
        } catch (_: Exception) {}
    }
    null
}
