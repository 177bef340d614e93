/*
 * Gathers what is waiting for a key: the number of received contact requests still pending, and
 * the list of group invites. Both requests go to the same host, the public one first and then the
 * LAN host on port 8083. The contacts call decides whether a host is usable, while a failed
 * invites status keeps the count. If no host gets through the contacts step, an empty
 * MessengerPending() is returned.
 */
package com.example.riverpilot.messenger.data

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import com.example.riverpilot.data.EndpointConfig

suspend fun CommsRepository.fetchMessengerPending(myKey: String): MessengerPending = withContext(Dispatchers.IO) {
    val urls = listOf("https://www.api-host.example", "https://${EndpointConfig.LAN_HOST}:8083")
    for (url in urls) {
        try {
            // 1. Kontakti PK (pending primljeni)
            val contactsUrl = "$url/api/privatni-kanal/contacts".toHttpUrl().newBuilder()
                .addQueryParameter("key", myKey).build()
            val r = Request.Builder().url(contactsUrl).get().build()
            val resp = apiClient.newCall(r).execute()
            if (!resp.isSuccessful) { resp.close(); continue }
            val body = resp.body?.string() ?: continue
            resp.close()
            val j = gson.fromJson(body, JsonObject::class.java) ?: continue
            // A contacts reply without items skips this host rather than yielding a zero count.
            val contacts = j.getAsJsonArray("items") ?: continue
            var pkCount = 0
            contacts.forEach {
                val o = it.asJsonObject
                val st = o.get("status")?.asString
                val dir = o.get("direction")?.asString
                // Only entries with both status pending and direction received count; for example,
                // entries pending/received, pending/sent and accepted/received give pkCount 1.
                if (st == "pending" && dir == "received") pkCount++
            }

            // 2. Pending invite-i za K77 grupe (separate endpoint)
            var grpInvites: List<GroupInfo> = emptyList()
            val invitesUrl = "$url/api/kanal77/pending-invites".toHttpUrl().newBuilder()
                .addQueryParameter("key", myKey).build()
            val gr = Request.Builder()
                .url(invitesUrl).get().build()
            val gresp = apiClient.newCall(gr).execute()
            // A non-2xx invites reply still returns the contact count with no invites, but an
            // exception thrown here discards the count and falls through to the next host.
            if (gresp.isSuccessful) {
                val gbody = gresp.body?.string() ?: ""
                gresp.close()
                val gj = gson.fromJson(gbody, JsonObject::class.java)
                grpInvites = gj?.getAsJsonArray("items")?.map {
                    val o = it.asJsonObject
                    GroupInfo(
                        id = o.get("id")?.asString ?: "",
                        name = o.get("name")?.asString ?: "",
                        description = o.get("description")?.asString ?: "",
                        ownerKey = o.get("owner_key")?.asString ?: "",
                        joinPolicy = o.get("join_policy")?.asString ?: "invite_only",
                    )
                } ?: emptyList()
            } else gresp.close()
            return@withContext MessengerPending(pkCount, grpInvites)
        } catch (_: Exception) {}
    }
    MessengerPending()
}
