/*
 * Fetches contacts for a key, trying a public host and then a LAN host. The first successful,
 * parseable response decides the result; any exception or error status moves on to the next host.
 */
package com.example.riverpilot.messenger.data

import com.google.gson.JsonObject
import okhttp3.Request
import com.example.riverpilot.data.EndpointConfig

/**
 * Dohvati kontakte sa servera; null ako nijedan server ne vrati ispravan odgovor.
 */
suspend fun fetchContacts(myKey: String, repository: CommsRepository): List<ContactInfo>? {
    for (base in listOf("https://www.harborlink.example", "https://${EndpointConfig.LAN_HOST}:8083")) {
        try {
            val req = Request.Builder()
                .url("$base/api/privatni-kanal/contacts?key=$myKey")
                .get().build()
            val resp = repository.apiClient.newCall(req).execute()
            if (!resp.isSuccessful) { resp.close(); continue }
            // A missing body skips to the next host.
            val body = resp.body?.string() ?: continue
            resp.close()
            val json = repository.gson.fromJson(body, JsonObject::class.java) ?: continue
            // A response without an items array yields an empty list, not null, so null means only
            // that every host failed.
            return json.getAsJsonArray("items")?.map {
                val o = it.asJsonObject
                // Absent fields become empty strings; a non-object item throws and falls through
                // to the next host.
                ContactInfo(
                    contactId = o.get("contact_id")?.asString ?: "",
                    key = o.get("key")?.asString ?: "",
                    captain = o.get("captain")?.asString ?: "",
                    vessel = o.get("vessel")?.asString ?: "",
                    registration = o.get("registration")?.asString ?: "",
                    status = o.get("status")?.asString ?: "",
                    direction = o.get("direction")?.asString ?: "",
                )
            } ?: emptyList()
        } catch (_: Exception) {}
    }
    return null
}
