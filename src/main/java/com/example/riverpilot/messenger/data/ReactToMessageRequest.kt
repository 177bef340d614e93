/*
 * Posts one emoji reaction for a message, with the key in a JSON body, to the listed servers in
 * turn. It returns the parsed reaction map from the first reply whose body parses as a JSON
 * object. An exception, a missing body or a null parse moves the loop to the next server.
 */
package com.example.riverpilot.messenger.data

import com.google.gson.JsonObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import kotlin.text.Charsets
import com.example.riverpilot.data.EndpointConfig

class ReactToMessageRequest(

            private val myKey: String,
            
            private val emoji: String,
            
            private val messageId: String,
            
            private val repository: CommsRepository) {

        fun execute(): Map<String, List<String>>? {

        // Tries each server in turn; the first usable answer wins
        val urls = listOf("https://www.hub-one.example", "https://${EndpointConfig.LAN_HOST}:8083")
        for (baseUrl in urls) {
            try {
                val bodyJson = JsonObject()
                bodyJson.addProperty("license_key", myKey)
                bodyJson.addProperty("emoji", emoji)
                val bodyStr = bodyJson.toString()
                val reactReq = Request.Builder()
                    .url("$baseUrl/api/kanal77/messages/$messageId/react")
                    .post(bodyStr.toByteArray(Charsets.UTF_8).toRequestBody("application/json".toMediaType()))
                    .build()
                // execute() blocks the calling thread until the reply arrives. The HTTP status is
                // not checked, so any parseable body is accepted.
                val resp = repository.apiClient.newCall(reactReq).execute()
                val respStr = resp.body?.string() ?: continue
                resp.close()
                val json = repository.gson.fromJson(respStr, JsonObject::class.java) ?: continue
                // If the reactions member is missing, null is passed to parseReactions. A
                // non-object value throws, and the loop moves on to the next server.
                return repository.parseReactions(json.getAsJsonObject("reactions"))
            } catch (e: Exception) { }
        }
        
        // Reached only when no server gave a usable reply.
        return null
    }
}
