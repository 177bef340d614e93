package com.example.riverpilot.messenger.data

import okhttp3.Request
import com.example.riverpilot.data.EndpointConfig

/**
 * Obriši grupu na serveru (DELETE s owner_key kao query parametar).
 */
suspend fun deleteGroupRemote(
    groupId: String,
    ownerKey: String,
    repository: CommsRepository,
): Boolean {
    // Servere pokušavamo redom; prvi koji odgovori je dovoljan
    for (base in listOf("https://www.harborlink.example", "https://${EndpointConfig.LAN_HOST}:8083")) {
        try {
            val req = Request.Builder()
                .url("$base/api/kanal77/groups/$groupId?key=$ownerKey")
                .delete()
                .build()
            // Any HTTP response, successful or not, ends the loop. Only an exception moves on to
            // the next base URL.
            val resp = repository.apiClient.newCall(req).execute()
            resp.close()
            return resp.isSuccessful
        } catch (_: Exception) {}
    }
    // Reached only when every base URL threw.
    return false
}
