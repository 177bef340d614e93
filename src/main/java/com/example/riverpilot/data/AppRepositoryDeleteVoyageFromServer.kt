/*
 * Deletes a voyage log record on the server by its uuid in two steps: a filtered list query,
 * public server first and then the LAN host, finds the record id and which server answered, and a
 * DELETE then goes to that same base. It returns true when the record is absent or the delete
 * replies 200 or 204, and false otherwise.
 */
package com.example.riverpilot.data

import android.util.Log
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun AppRepository.deleteVoyageFromServer(uuid: String): Boolean = withContext(Dispatchers.IO) {
    val filter = "(uuid='$uuid')"
    val params = mapOf("filter" to filter)
    val listUrls = listOf(
        pbListUrl("https://www.update-server.example/pb", "voyage_logs", params).toString(),
        pbListUrl("https://${EndpointConfig.LAN_HOST}:8083/pb", "voyage_logs", params).toString()
    )
    var recordId: String? = null
    // Overwritten with the base of whichever lookup found the record.
    var workingBase = "https://www.update-server.example/pb"
    for ((idx, url) in listUrls.withIndex()) {
        try {
            val resp = apiClient.newCall(Request.Builder().url(url).get().build()).execute()
            val body = resp.body?.string() ?: continue
            resp.close()
            val json = gson.fromJson(body, JsonObject::class.java) ?: continue
            val items = json.get("items")?.asJsonArray
            // Only the first matching item is deleted; a reply without an items array, or a failed
            // call, moves on to the next server.
            if (items != null && items.size() > 0) {
                // If that item has no id, the loop still stops and the method returns false.
                recordId = items[0].asJsonObject.get("id")?.asString
                workingBase = if (idx == 0) "https://www.update-server.example/pb"
                              else "https://${EndpointConfig.LAN_HOST}:8083/pb"
                break
            } else if (items != null) {
                // Record not found on this server — nothing to delete
                return@withContext true
            }
        } catch (_: Exception) {}
    }
    val id = recordId ?: return@withContext false   // no server answered the lookup
    try {
        val resp = apiClient.newCall(
            Request.Builder()
                .url("$workingBase/api/collections/voyage_logs/records/$id")
                .delete().build()
        ).execute()
        val code = resp.code
        resp.close()
        Log.d("RiverPilotNetwork", "deleteVoyageFromServer: uuid=$uuid id=$id code=$code")
        code == 204 || code == 200
    } catch (e: Exception) {
        Log.w("RiverPilotNetwork", "deleteVoyageFromServer failed: ${e.message}")
        false
    }
}
