/*
 * Sends one saved route to a record collection in two steps. First it runs a filtered list query
 * against a remote host and then a LAN host; the first endpoint that answers with parsable JSON
 * decides whether the upload goes ahead. If it goes ahead, the function builds one JSON body and
 * POSTs it to the same two hosts in order. It stops at the first reply that carries a record id,
 * and logs a warning when neither host gives one.
 */
package com.example.riverpilot.data

import android.util.Log
import com.example.riverpilot.navigation.data.SavedRoute
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.text.Charsets
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Pushes the route name and waypoint names to the `saved_routes` collection,
 * unless a record with the route's uuid already exists.
 */
internal suspend fun pushRouteAnalytics(
    route: SavedRoute,
    repository: AppRepository,
    licenseKey: String,
) {
    // A route without a uuid gets a fresh random one, which serves both as the filter value and as
    // the uuid stored in the record.
    val routeUuid = route.uuid ?: UUID.randomUUID().toString()
    val checkParams = mapOf("filter" to "(uuid='$routeUuid')")
    val checkUrls = listOf(
        repository.pbListUrl("https://www.riverpilot-cloud.example/pb", "saved_routes", checkParams).toString(),
        repository.pbListUrl("https://${EndpointConfig.LAN_HOST}:8083/pb", "saved_routes", checkParams).toString(),
    )
    for (checkUrl in checkUrls) {
        try {
            // A null body or an exception moves on to the next host; only a parsed reply reaches
            // the totalItems check.
            val resp = repository.apiClient.newCall(Request.Builder().url(checkUrl).get().build()).execute()
            val body = resp.body?.string() ?: continue
            resp.close()
            val obj = repository.gson.fromJson(body, JsonObject::class.java) ?: continue
            // A missing totalItems counts as 0, so a reply without that field lets the upload go
            // ahead.
            if ((obj.get("totalItems")?.asInt ?: 0) > 0) {
                Log.d("RiverPilotNetwork", "pushRouteAnalytics: uuid $routeUuid already exists, skipping")
                return
            }
            // The first host that answers with a count of 0 ends the check, so the LAN host is
            // only asked when the remote one fails.
            break
        } catch (e: Exception) { /* try next */ }
    }
    // The format puts a space between date and time, adds milliseconds and a literal Z, and is set
    // to UTC so that the Z is true.
    val pbUpdatedFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    val nowIso = pbUpdatedFmt.format(Date())
    val createdFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    val createdIso = createdFmt.format(Date(route.createdTimestamp))
    // Waypoints keep only their names and become a JSON string nested inside the outer JSON; for
    // waypoints A and B the value is [{"name":"A"},{"name":"B"}].
    val waypointsSummary = repository.gson.toJson(route.waypoints.map { mapOf("name" to it.name) })
    val json = repository.gson.toJson(mapOf(
        "uuid"           to routeUuid,
        "user_id"        to licenseKey,
        "name"           to route.name,
        "waypoints_json" to waypointsSummary,
        "created_at"     to createdIso,
        "updated_at"     to nowIso,
    ))
    // One byte-array body is built and re-sent to each endpoint in turn.
    val body = json.toByteArray(Charsets.UTF_8).toRequestBody("application/json".toMediaType())
    val urls = listOf(
        "https://www.riverpilot-cloud.example/pb/api/collections/saved_routes/records",
        "https://${EndpointConfig.LAN_HOST}:8083/pb/api/collections/saved_routes/records",
    )
    for (url in urls) {
        try {
            val resp = repository.apiClient.newCall(
                Request.Builder().url(url).post(body).build()
            ).execute()
            val respBody = resp.body?.string() ?: continue
            resp.close()
            val obj = repository.gson.fromJson(respBody, JsonObject::class.java) ?: continue
            // Only a reply with a non-blank id counts as success; an error reply without an id
            // falls through to the next host.
            if (!obj.get("id")?.asString.isNullOrBlank()) {
                Log.d("RiverPilotNetwork", "pushRouteAnalytics: OK id=${obj.get("id").asString}")
                return
            }
        } catch (e: Exception) { /* try next endpoint */ }
    }
    Log.w("RiverPilotNetwork", "pushRouteAnalytics: all endpoints failed")
}
