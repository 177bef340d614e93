package com.example.riverpilot.data

import android.util.Log
import com.example.riverpilot.navigation.data.VoyageLog
import com.google.gson.JsonObject
import kotlin.text.Charsets
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// INSERT-only push of a VoyageLog into the server `voyage_logs` collection.
//
// Returns the ISO timestamp of the push on success, null if the log has no uuid
// or every endpoint fails.
//
// `licenseKey` is supplied by the caller and sent as `user_id`, because the
// VoyageLog model has no user_id field of its own.
suspend fun AppRepository.pushVoyageAnalytics(
    log: VoyageLog,
    licenseKey: String
): String? {
    // INSERT-only: a log without a uuid is skipped.
    val uuid = log.uuid ?: return null.also {
        Log.w("RiverPilotNetwork", "pushVoyageAnalytics: log.uuid je null, preskačem id=${log.id}")
    }

    // Taken once so the `synced_at` sent to the server and the value returned to the caller are
    // the same timestamp.
    val ts = nowIso()
    // Short keys per point; an empty track is sent as an empty JSON array, not omitted.
    val gpsTrackJson = log.gpsTrack.map { p ->
        mapOf(
            "lat" to p.latitude,
            "lon" to p.longitude,
            "ts" to p.timestamp,
            "spd" to p.speedKh
        )
    }
    Log.d(
        "RiverPilotNetwork",
        "pushVoyageAnalytics INSERT: uuid=$uuid name='${log.name}' gps=${log.gpsTrack.size}"
    )

    val payload = gson.toJson(
        mapOf(
            "uuid" to uuid,
            "user_id" to licenseKey,
            "name" to log.name,
            "notes" to log.notes,
            "departure" to log.departure,
            "arrival" to log.arrival,
            "start_ts" to log.startTimestamp,
            "end_ts" to log.endTimestamp,
            "duration_sec" to log.durationSeconds,
            "distance_km" to log.distanceKm,
            "avg_speed_kn" to log.avgSpeedKnots,
            "max_speed_kn" to log.maxSpeedKnots,
            "min_speed_kn" to log.minSpeedKnots,
            "gps_track" to gpsTrackJson,
            "synced_at" to ts
        )
    )

    // Built once and reused for every endpoint attempt, since the payload does not change between
    // them.
    val body = payload.toByteArray(Charsets.UTF_8).toRequestBody("application/json".toMediaType())
    // The POST is sent without an auth header.
    val endpoints = listOf(
        "https://api.backend.example/pb/api/collections/voyage_logs/records",
        "https://${EndpointConfig.LAN_HOST}:8083/pb/api/collections/voyage_logs/records"
    )

    // Endpoints are tried in order; the first one that returns an `id` ends the loop, so the LAN
    // host is tried only after the public one fails.
    for (url in endpoints) {
        try {
            val resp = apiClient.newCall(
                Request.Builder().url(url).post(body).build()
            ).execute()
            // An empty response body counts as a failure and moves to the next endpoint.
            val raw = resp.body?.string() ?: continue
            resp.close()
            // Gson returns null for empty input; malformed JSON throws instead and is handled by
            // the catch below.
            val json = gson.fromJson(raw, JsonObject::class.java) ?: continue
            // A created record carries a non-blank `id`.
            if (json.get("id")?.asString.isNullOrBlank()) {
                // The body is cut to 200 characters so an HTML error page does not flood the log.
                Log.w("RiverPilotNetwork", "pushVoyageAnalytics: server error: ${raw.take(200)}")
                continue
            }
            Log.d("RiverPilotNetwork", "pushVoyageAnalytics: OK id=${json.get("id").asString}")
            return ts
        } catch (e: Exception) {
            // Any failure on one endpoint is logged and the loop goes on to the next.
            Log.w("RiverPilotNetwork", "pushVoyageAnalytics: exception $url: ${e.message}")
        }
    }
    Log.w("RiverPilotNetwork", "pushVoyageAnalytics: all endpoints failed uuid=$uuid")
    return null
}
