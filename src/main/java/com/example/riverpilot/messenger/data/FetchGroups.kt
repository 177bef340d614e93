/*
 * Lists groups for a key, filtered by mode, which defaults to member. It queries the public host
 * and then the LAN host until one returns a parseable JSON object, and maps each items entry to a
 * GroupInfo with defaults for missing fields. The result is null only when every host failed, and
 * an empty list when a host answered without items.
 */
package com.example.riverpilot.messenger.data

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import com.example.riverpilot.data.EndpointConfig

/** Dohvati grupe kojima korisnik pripada (mode="member") ili ima invite. */
internal suspend fun CommsRepository.fetchGroups(
    myKey: String,
    mode: String = "member",
): List<GroupInfo>? = withContext(Dispatchers.IO) {
    val urls = listOf("https://www.api-host.example", "https://${EndpointConfig.LAN_HOST}:8083")
    for (url in urls) {
        try {
            // parametri upita se kodiraju
            val groupsUrl = "$url/api/kanal77/groups".toHttpUrl().newBuilder()
                .addQueryParameter("key", myKey).addQueryParameter("mode", mode).build()
            val req = Request.Builder()
                .url(groupsUrl).get().build()
            val resp = apiClient.newCall(req).execute()
            // Closing before continue releases the connection when a host answers with an error
            // status such as 500, and the next host is then tried.
            if (!resp.isSuccessful) { resp.close(); continue }
            val body = resp.body?.string() ?: continue
            resp.close()
            val j = gson.fromJson(body, JsonObject::class.java) ?: continue
            val items = j.getAsJsonArray("items") ?: return@withContext emptyList()
            return@withContext items.map {
                val o = it.asJsonObject
                // Unlike fetchGroupDetail, this mapping also reads owner_name and my_role; a
                // missing member_count gives 0 and a missing my_role gives member.
                GroupInfo(
                    id = o.get("id")?.asString ?: "",
                    name = o.get("name")?.asString ?: "",
                    description = o.get("description")?.asString ?: "",
                    ownerKey = o.get("owner_key")?.asString ?: "",
                    ownerName = o.get("owner_name")?.asString ?: "",
                    joinPolicy = o.get("join_policy")?.asString ?: "invite_only",
                    memberCount = o.get("member_count")?.asInt ?: 0,
                    myRole = o.get("my_role")?.asString ?: "member",
                )
            }
        } catch (_: Exception) {}
    }
    null
}
