/*
 * Loads one group and its raw member objects, trying the public API host first and then the LAN
 * host on port 8083. It returns from the first host that yields a parseable JSON object. A non-2xx
 * status, a missing body, unparseable JSON or any thrown exception moves the loop on to the next
 * host. Only when both hosts fail does it return a null group with no members.
 */
package com.example.riverpilot.messenger.data

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import com.example.riverpilot.data.EndpointConfig

/**
 * Dohvati grupu + listu clanova.
 */
internal suspend fun CommsRepository.fetchGroupDetail(
    groupId: String,
): Pair<GroupInfo?, List<JsonObject>> = withContext(Dispatchers.IO) {
    for (url in listOf("https://www.api-host.example", "https://${EndpointConfig.LAN_HOST}:8083")) {
        try {
            // groupId ide kao kodirani segment putanje
            val groupUrl = "$url/api/kanal77/groups".toHttpUrl().newBuilder()
                .addPathSegment(groupId).build()
            val req = Request.Builder().url(groupUrl).get().build()
            val resp = apiClient.newCall(req).execute()
            if (!resp.isSuccessful) { resp.close(); continue }
            val body = resp.body?.string() ?: continue
            resp.close()
            val j = gson.fromJson(body, JsonObject::class.java) ?: continue
            // Absent fields fall back to defaults, so a reply of {} still yields a group with
            // empty strings, joinPolicy invite_only and memberCount 0.
            val g = GroupInfo(
                id = j.get("id")?.asString ?: "",
                name = j.get("name")?.asString ?: "",
                description = j.get("description")?.asString ?: "",
                ownerKey = j.get("owner_key")?.asString ?: "",
                joinPolicy = j.get("join_policy")?.asString ?: "invite_only",
                memberCount = j.get("member_count")?.asInt ?: 0,
            )
            val members = j.getAsJsonArray("members")?.map { it.asJsonObject } ?: emptyList()
            return@withContext g to members
        } catch (_: Exception) {}
    }
    null to emptyList()
}
