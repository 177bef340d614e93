package com.example.riverpilot.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.example.riverpilot.navigation.data.FavoriteLocation
import com.example.riverpilot.navigation.data.GpsPoint
import com.example.riverpilot.navigation.data.SavedRoute
import com.example.riverpilot.navigation.data.VoyageLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder

// Stores sessions, GPS points, voyage logs, favourites and saved routes as JSON lists
// in preferences, and fetches or deletes voyage data on the server.
class AppRepository(
    private val context: Context,
    // Storage keys and JSON serializer
    private val SESSIONS_KEY: Preferences.Key<String>,
    private val POINTS_KEY: Preferences.Key<String>,
    private val VOYAGE_LOGS_KEY: Preferences.Key<String>,
    private val FAVORITES_KEY: Preferences.Key<String>,
    private val SAVED_ROUTES_KEY: Preferences.Key<String>,
    private val gson: Gson
) {
    suspend fun updateSession(session: WaterSession) {
        // The read, change and write all run inside one DataStore edit, so the update is atomic
        // against other edits to the same store.
        getDataStore(context).edit { prefs ->
            val json = prefs[SESSIONS_KEY] ?: "[]"
            val type = object : TypeToken<List<WaterSession>>() {}.type
            // Unlike the other readers, this parse has no try/catch, so corrupt stored JSON throws
            // out of the edit and nothing is written.
            val list = gson.fromJson<List<WaterSession>>(json, type).toMutableList()
            val index = list.indexOfFirst { it.sessionId == session.sessionId }
            // An unknown sessionId is ignored: no insert and no write.
            if (index != -1) {
                list[index] = session
                prefs[SESSIONS_KEY] = gson.toJson(list)
            }
        }
    }

    suspend fun insertGpsPoint(point: GpsPoint) {
        getDataStore(context).edit { prefs ->
            val json = prefs[POINTS_KEY] ?: "[]"
            val type = object : TypeToken<List<GpsPoint>>() {}.type
            // Unreadable or null stored JSON is treated as an empty list, so the next write
            // replaces the bad data with a list holding only this point.
            val stored: List<GpsPoint> = try {
                gson.fromJson<List<GpsPoint>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            val list = stored.toMutableList()
            // Appends with no duplicate check. Inserting the same point twice stores it twice.
            list.add(point)
            prefs[POINTS_KEY] = gson.toJson(list)
        }
    }

    suspend fun insertVoyageLog(log: VoyageLog) {
        getDataStore(context).edit { prefs ->
            val json = prefs[VOYAGE_LOGS_KEY] ?: "[]"
            val type = object : TypeToken<List<VoyageLog>>() {}.type
            val stored: List<VoyageLog> = try {
                gson.fromJson<List<VoyageLog>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            val list = stored.toMutableList()
            // Appends with no id check, so repeated inserts of one log keep every copy.
            list.add(log)
            prefs[VOYAGE_LOGS_KEY] = gson.toJson(list)
        }
    }

    suspend fun deleteVoyageLog(id: Long) {
        getDataStore(context).edit { prefs ->
            val json = prefs[VOYAGE_LOGS_KEY] ?: "[]"
            val type = object : TypeToken<List<VoyageLog>>() {}.type
            val list: List<VoyageLog> = try {
                gson.fromJson<List<VoyageLog>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            // Removes every entry with this id. A missing id still rewrites the list unchanged.
            val updated = list.filterNot { it.id == id }
            prefs[VOYAGE_LOGS_KEY] = gson.toJson(updated)
        }
    }

    suspend fun deleteVoyageFromServer(uuid: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Encoded so characters such as '&' or '=' in the UUID cannot break the query string.
            val encodedUuid = URLEncoder.encode(uuid, "UTF-8")
            val request = Request.Builder()
                .url("$BASE_URL/deletevoyage?voyageUUID=$encodedUuid")
                .get()
                .build()
            val response = client.newCall(request).execute()
            // Only a 2xx status counts as deleted. Network errors and exceptions return false.
            response.isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    data class ServerVoyage(val id: Int, val uuid: String)

    /**
     * Returns the set of voyage UUIDs the server lists for this key. Any failure, a non-2xx
     * status, an exception or a null body, yields an empty set, so an empty result cannot be told
     * apart from a key that has no voyages.
     */
    suspend fun fetchServerVoyageUuids(licenseKey: String): Set<String> = withContext(Dispatchers.IO) {
        try {
            // Strips quotes, CR and LF so that a key pasted with surrounding quotes or a trailing
            // newline still matches. Only the ends are trimmed; inner spaces are kept.
            val cleanKey = licenseKey.trim().replace("\"", "").replace("\n", "").replace("\r", "")

            val url = "$BASE_URL/fetchVoyageListAndroid"
            val jsonBody = gson.toJson(mapOf("license_key" to cleanKey))
            val requestBody = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())

            val req = Request.Builder().url(url).post(requestBody).build()
            val res = client.newCall(req).execute()

            if (res.isSuccessful) {
                val bodyStr = res.body?.string() ?: "[]"
                val list = gson.fromJson<List<ServerVoyage>>(bodyStr, object : TypeToken<List<ServerVoyage>>() {}.type) ?: emptyList()
                list.map { it.uuid }.toSet()
            } else {
                emptySet()
            }
        } catch (e: Exception) {
            emptySet()
        }
    }

    suspend fun fetchServerVoyageLogs(licenseKey: String): List<VoyageLog> = withContext(Dispatchers.IO) {
        try {
            val url = "$BASE_URL/getVoyageList"
            val body = gson.toJson(mapOf("license_key" to licenseKey))
            val requestBody = body.toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            // A non-2xx status returns an empty list straight away, without reading the body.
            if (!response.isSuccessful) return@withContext emptyList()

            val responseBody = response.body?.string() ?: "[]"
            // This local class shadows the outer ServerVoyage and maps the richer snake_case
            // fields. Only this parse sees it.
            data class ServerVoyage(
                @com.google.gson.annotations.SerializedName("id") val id: Int,
                @com.google.gson.annotations.SerializedName("voyage_start_datetime") val start: String?,
                @com.google.gson.annotations.SerializedName("voyage_end_datetime") val end: String?,
                @com.google.gson.annotations.SerializedName("voyage_duration") val duration: Int?,
                @com.google.gson.annotations.SerializedName("voyage_distance") val distance: Double?,
                @com.google.gson.annotations.SerializedName("max_speed") val maxSpeed: Double?,
                @com.google.gson.annotations.SerializedName("avg_speed") val avgSpeed: Double?,
                @com.google.gson.annotations.SerializedName("avg_power") val avgPower: Double?,
                @com.google.gson.annotations.SerializedName("vessel_name") val vesselName: String?,
                @com.google.gson.annotations.SerializedName("voyage_uid") val voyageUid: String?,
                @com.google.gson.annotations.SerializedName("home_base") val homeBase: String?,
                @com.google.gson.annotations.SerializedName("device_uid") val deviceUid: String?
            )

            val type = object : TypeToken<List<ServerVoyage>>() {}.type
            val parsed = gson.fromJson<List<ServerVoyage>>(responseBody, type) ?: emptyList()

            parsed.map {
                VoyageLog(
                    id = it.id.toLong(),
                    startTime = try { 
                        extractMillis(it.start)
                    } catch (e: Exception) { 
                        0L 
                    },
                    endTime = try { 
                        extractMillis(it.end)
                    } catch (e: Exception) { 
                        0L 
                    },
                    durationSeconds = it.duration ?: 0,
                    distanceKm = it.distance ?: 0.0,
                    maxSpeed = it.maxSpeed?.toFloat() ?: 0f,
                    avgSpeed = it.avgSpeed?.toFloat() ?: 0f,
                    avgPower = it.avgPower ?: 0.0,
                    riverName = it.vesselName ?: "",
                    serverVoyageId = it.id,
                    voyageUUID = it.voyageUid ?: it.homeBase ?: it.deviceUid ?: ""
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Favorite Locations
    suspend fun insertFavoriteLocation(fav: FavoriteLocation) {
        getDataStore(context).edit { prefs ->
            val json = prefs[FAVORITES_KEY] ?: "[]"
            val type = object : TypeToken<List<FavoriteLocation>>() {}.type
            val stored: List<FavoriteLocation> = try {
                gson.fromJson<List<FavoriteLocation>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            val list = stored.toMutableList()
            // Appends with no id check, so duplicates are kept.
            list.add(fav)
            prefs[FAVORITES_KEY] = gson.toJson(list)
        }
    }

    // Saved Routes
    suspend fun insertSavedRoute(route: SavedRoute) {
        getDataStore(context).edit { prefs ->
            val json = prefs[SAVED_ROUTES_KEY] ?: "[]"
            val type = object : TypeToken<List<SavedRoute>>() {}.type
            val stored: List<SavedRoute> = try {
                gson.fromJson<List<SavedRoute>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            val list = stored.toMutableList()
            // Replace any existing route with the same id
            list.removeAll { it.id == route.id }
            list.add(route)
            prefs[SAVED_ROUTES_KEY] = gson.toJson(list)
        }
    }

    suspend fun deleteSavedRoute(id: Long) {
        getDataStore(context).edit { prefs ->
            val json = prefs[SAVED_ROUTES_KEY] ?: "[]"
            val type = object : TypeToken<List<SavedRoute>>() {}.type
            val stored: List<SavedRoute> = try {
                gson.fromJson<List<SavedRoute>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            val list = stored.toMutableList()
            // An unknown id leaves the list as it was, but it is still written back.
            list.removeAll { it.id == id }
            prefs[SAVED_ROUTES_KEY] = gson.toJson(list)
        }
    }
}
