/*
 * Downloads a user's voyage logs from PocketBase list endpoints, public server first and then a
 * LAN host, and maps each record into a VoyageLog. The same filter, page size and sort are sent to
 * both servers. The first response that parses into an items array is returned, even if it yields
 * no records. Null means both attempts failed.
 */
package com.example.riverpilot.data

import com.example.riverpilot.navigation.data.GpsPoint
import com.example.riverpilot.navigation.data.VoyageLog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Fetches voyage logs from the PocketBase server for the given user.
 * Returns null if no server gave a usable answer.
 */
internal suspend fun AppRepository.fetchServerVoyageLogs(licenseKey: String): List<VoyageLog>? {
    // Escape the key so it cannot break out of the quoted filter value
    val safeKey = licenseKey.replace("\\", "\\\\").replace("'", "\\'")
    // No page parameter is sent, so only the first page of up to 500 records, newest start first,
    // is read.
    val params = mapOf(
        "filter" to "(user_id='$safeKey')",
        "perPage" to "500",
        "sort" to "-start_ts"
    )
    val urlPrimary = pbListUrl("https://www.nav-backend.example/pb", "voyage_logs", params).toString()
    val urlFallback = pbListUrl("https://${EndpointConfig.LAN_HOST}:8083/pb", "voyage_logs", params).toString()

    for (url in listOf(urlPrimary, urlFallback)) {
        try {
            val req = Request.Builder().url(url).get().build()
            val resp = withContext(Dispatchers.IO) { apiClient.newCall(req).execute() }
            val body = resp.body?.string() ?: continue
            resp.close()
            val json = gson.fromJson(body, JsonObject::class.java) ?: continue
            // A missing items array moves on to the next URL; a non-array value throws and is
            // caught below with the same effect.
            val items = json.get("items")?.asJsonArray ?: continue

            val entities = mutableListOf<VoyageLog>()
            for (i in 0 until items.size()) {
                // A non-object item throws, which abandons this server's whole response and tries
                // the next URL.
                val obj = items[i].asJsonObject
                // Records lacking a non-blank uuid are dropped, since the uuid seeds the id.
                val uuid = obj.get("uuid")?.asString ?: continue
                if (uuid.isBlank()) continue
                // A malformed track becomes empty rather than failing the list; points missing lat
                // or lon are skipped, while a missing ts or spd becomes zero.
                val gpsTrack = try {
                    val trackArr = obj.get("gps_track")?.asJsonArray ?: JsonArray()
                    trackArr.mapNotNull { pt ->
                        val p = pt.asJsonObject
                        GpsPoint(
                            latitude = p.get("lat")?.asDouble ?: return@mapNotNull null,
                            longitude = p.get("lon")?.asDouble ?: return@mapNotNull null,
                            timestamp = p.get("ts")?.asLong ?: 0L,
                            speedKh = p.get("spd")?.asFloat ?: 0f
                        )
                    }
                } catch (_: Exception) { emptyList() }

                // For example the uuid "ab" folds to 31*97+98 = 3105; absent scalars become empty
                // strings or zero, and syncedAt records the fetch time.
                entities.add(VoyageLog(
                    // Stable non-negative id from a 64-bit polynomial hash of the UUID
                    id = uuid.fold(0L) { acc, c -> 31L * acc + c.code }.let { if (it < 0) -it else it },
                    uuid = uuid,
                    name = obj.get("name")?.asString ?: "",
                    notes = obj.get("notes")?.asString ?: "",
                    departure = obj.get("departure")?.asString ?: "",
                    arrival = obj.get("arrival")?.asString ?: "",
                    startTimestamp = try{obj.get("start_ts")?.asLong?:0L}catch(_:Exception){0L},
                    endTimestamp = try{obj.get("end_ts")?.asLong?:0L}catch(_:Exception){0L},
                    durationSeconds = obj.get("duration_sec")?.asLong ?: 0L,
                    maxSpeedKnots = obj.get("max_speed_kn")?.asDouble ?: 0.0,
                    minSpeedKnots = obj.get("min_speed_kn")?.asDouble ?: 0.0,
                    avgSpeedKnots = obj.get("avg_speed_kn")?.asDouble ?: 0.0,
                    distanceKm = obj.get("distance_km")?.asDouble ?: 0.0,
                    startSoc = obj.get("start_soc")?.asDouble ?: 0.0,
                    endSoc = obj.get("end_soc")?.asDouble ?: 0.0,
                    avgDepthM = obj.get("avg_depth_m")?.asDouble ?: 0.0,
                    minDepthM = obj.get("min_depth_m")?.asDouble ?: 0.0,
                    gpsTrack = gpsTrack,
                    syncedAt = nowIso()
                ))
            }
            // This list is empty when every item was skipped, and returning it still stops the
            // fallback from being tried.
            return entities
        } catch (_: Exception) { continue }
    }
    return null
}
