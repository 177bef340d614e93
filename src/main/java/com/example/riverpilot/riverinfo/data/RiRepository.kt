package com.example.riverpilot.riverinfo.data

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.riverpilot.data.AppDatabase
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** DataStore pt keš — fajl pod nazivom "ri_cache". */
private val Context.riDataStore: DataStore<Preferences> by preferencesDataStore(name = "ri_cache")

/**
 * RiverInfo Repository — data access layer for all RiverInfo operations.
 *
 * Responsibilities:
 *   • Fetch report types from server, cache in Room (only when version changes)
 *   • Fetch nearby reports for map display
 *   • Submit reports (online) or queue offline (PendingRiReport)
 *   • Sync pending offline reports
 *   • Confirm reports (vote)
 *
 * Version-based caching:
 *   • DataStore key "ri_types_version" stores the version of the last fetched report types
 *   • On syncRiTypesIfNeeded(): compares server version with cached version
 *   • Only re-fetches when server version changes
 */
class RiRepository(
    private val context: Context,
    private val db: AppDatabase
) {
    private val pendingDao = db.pendingRiReportDao()
    private val typeDao  = db.riReportTypeDao()
    private val gson     = Gson()

    private val RI_CONFIG_KEY  = stringPreferencesKey("ri_config_json")
    private val RI_VERSION_KEY = stringPreferencesKey("ri_types_version")  // version of cached report types

    /**
     * Short timeouts keep a blocked IO call from holding the caller long; a timeout surfaces as an
     * exception and each method maps it to its failure value.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val baseUrl = "https://api.example"

    private fun Request.Builder.withKey(key: String) =
        addHeader("X-License-Key", key)

    // ── Version check ──────────────────────────────────────────────────

    /**
     * GET /api/ri/config/version → returns the current version string.
     * Returns null on failure — caller skips sync on failure.
     */
    private suspend fun fetchRemoteVersion(licenseKey: String): String? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/ri/config/version")
                .withKey(licenseKey)
                .get()
                .build()
            val resp = client.newCall(req).execute()
            if (!resp.isSuccessful) return@withContext null
            // An empty body parses to null and is treated like a failed request.
            val json = gson.fromJson(resp.body?.string(), JsonObject::class.java) ?: return@withContext null
            // A missing "version" field yields null, which makes the caller skip sync entirely.
            json.get("version")?.asString
        } catch (e: Exception) {
            Log.w("RiverInfo", "fetchRemoteVersion failed: $e")
            null
        }
    }

    // ── Config + Report types ──────────────────────────────────────────

    /**
     * GET /api/ri/config → config params + full report type list.
     * Saves config to DataStore; saves active types to Room (replacing old rows).
     */
    suspend fun fetchRiConfig(licenseKey: String): Pair<RiConfig, List<RiReportType>>? =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url("$baseUrl/api/ri/config")
                    .withKey(licenseKey)
                    .get()
                    .build()
                val resp = client.newCall(req).execute()
                if (!resp.isSuccessful) return@withContext null

                val json = gson.fromJson(resp.body?.string(), JsonObject::class.java)
                    ?: return@withContext null

                // A missing "config" object falls back to "{}" so RiConfig defaults apply rather
                // than aborting the fetch.
                val configJson = json.get("config")?.toString() ?: "{}"
                val typesJson  = json.get("report_types")?.toString() ?: "[]"

                val config = gson.fromJson(configJson, RiConfig::class.java) ?: RiConfig()
                val types: List<RiReportType> = gson.fromJson(
                    typesJson,
                    object : TypeToken<List<RiReportType>>() {}.type
                ) ?: emptyList()
                // Inactive types are dropped before persisting, so Room only ever holds active
                // types in sortOrder order.
                val active = types.filter { it.active }.sortedBy { it.sortOrder }

                // Persist: replace all rows in Room
                typeDao.replaceAll(active)
                // The raw config JSON is stored, not the parsed object, so getCachedConfig
                // re-parses it with the same Gson rules.
                context.riDataStore.edit { prefs ->
                    prefs[RI_CONFIG_KEY] = configJson
                }
                Pair(config, active)
            } catch (e: Exception) {
                Log.w("RiverInfo", "fetchRiConfig failed: $e")
                null
            }
        }

    /**
     * Version-gated fetch.
     *
     * 1. Fetches the version string from server.
     * 2. Compares to DataStore-cached version (last successful fetch).
     * 3. Only calls fetchRiConfig if the version string changed.
     * 4. On success, persists the new version to DataStore.
     *
     * Returns null if:
     *   - Version fetch fails
     *   - Version unchanged (no update needed)
     *   - Full fetch fails
     */
    suspend fun syncRiTypesIfNeeded(licenseKey: String): Pair<RiConfig, List<RiReportType>>? =
        withContext(Dispatchers.IO) {
            // No sync is attempted when the version check fails, even if nothing has been cached
            // yet.
            val remoteVersion = fetchRemoteVersion(licenseKey) ?: return@withContext null

            // A DataStore read failure is treated as "no cached version", forcing a full fetch.
            val cachedVersion = try {
                context.riDataStore.data.first()[RI_VERSION_KEY]
            } catch (_: Exception) { null }

            // A null cached version (first run or failed read) never equals a non-null remote
            // version, so the first sync always fetches.
            if (remoteVersion == cachedVersion) {
                Log.d("RiverInfo", "Config version unchanged ($remoteVersion) — skip fetch")
                return@withContext null
            }

            Log.d("RiverInfo", "Config version changed $cachedVersion → $remoteVersion — fetching")
            val result = fetchRiConfig(licenseKey) ?: return@withContext null

            // Persist new version only on successful full fetch
            context.riDataStore.edit { it[RI_VERSION_KEY] = remoteVersion }
            result
        }

    // ── Nearby reports ─────────────────────────────────────────────────

    /** GET /api/ri/reports/nearby?lat=&lng=&radius_km= → active map pins */
    suspend fun fetchNearbyReports(
        licenseKey: String,
        lat: Double,
        lng: Double,
        radiusKm: Double = 50.0
    ): List<RiReport> = withContext(Dispatchers.IO) {
        try {
            // Coordinates are written with Double.toString, e.g. 52.5 and 13.4 give
            // lat=52.5&lng=13.4&radius_km=50.0.
            val url = "$baseUrl/api/ri/reports/nearby?lat=$lat&lng=$lng&radius_km=$radiusKm"
            val req = Request.Builder()
                .url(url)
                .withKey(licenseKey)
                .get()
                .build()
            val resp = client.newCall(req).execute()
            // All failures return an empty list, so callers cannot tell "no reports" from "request
            // failed".
            if (!resp.isSuccessful) return@withContext emptyList()

            val json = gson.fromJson(resp.body?.string(), JsonObject::class.java)
                ?: return@withContext emptyList()
            val arr = json.get("reports")?.toString() ?: "[]"
            gson.fromJson(arr, object : TypeToken<List<RiReport>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            Log.w("RiverInfo", "fetchNearbyReports failed: $e")
            emptyList()
        }
    }

    // ── Submit / queue ─────────────────────────────────────────────────

    /**
     * Submit a report online. Returns "new" | "merged" | "already_confirmed" | "error".
     *  - "new"               → report was created
     *  - "merged"            → merged into an existing report
     *  - "already_confirmed" → server flagged the report as already confirmed
     *  - "error"             → request failed
     */
    suspend fun submitReport(
        licenseKey: String,
        typeId: String,
        lat: Double,
        lng: Double,
        description: String,
        source: String = "touch",
        captainName: String = "",
        vesselName: String = ""
    ): String = withContext(Dispatchers.IO) {
        try {
            val body = gson.toJson(
                mapOf(
                    "type_id"    to typeId,
                    "lat"        to lat,
                    "lng"        to lng,
                    "description" to description,
                    "source"     to source,
                    "captain_name" to captainName,
                    "vessel_name"  to vesselName
                )
            ).toRequestBody("application/json".toMediaType())

            val req = Request.Builder()
                .url("$baseUrl/api/ri/reports")
                .withKey(licenseKey)
                .post(body)
                .build()
            val resp = client.newCall(req).execute()

            when {
                resp.code == 201 -> "new"
                // A 200 means the server matched an existing report rather than creating one; the
                // body decides between merged and already confirmed.
                resp.code == 200 -> {
                    // 200 may carry already_confirmed=true
                    val bodyStr = resp.body?.string() ?: ""
                    // An empty or non-JSON body parses to null and falls through to "merged"
                    // instead of failing the submit.
                    val json    = try { gson.fromJson(bodyStr, JsonObject::class.java) } catch (_: Exception) { null }
                    val alreadyConfirmed = json?.get("already_confirmed")?.asBoolean ?: false
                    if (alreadyConfirmed) "already_confirmed" else "merged"
                }
                // Any other 2xx code is treated like a creation.
                resp.isSuccessful -> "new"
                else -> "error"
            }
        } catch (e: Exception) {
            Log.w("RiverInfo", "submitReport failed: $e")
            "error"
        }
    }

    /** Queue a report offline when no connectivity. */
    suspend fun queueReportOffline(
        typeId: String,
        lat: Double,
        lng: Double,
        description: String,
        source: String = "touch"
    ) {
        // A random UUID gives each queued item a stable local key for markSynced, independent of
        // any server id.
        val report = PendingRiReport(
            localId     = UUID.randomUUID().toString(),
            typeId      = typeId,
            lat         = lat,
            lng         = lng,
            description = description,
            source      = source
        )
        pendingDao.insert(report)
        Log.d("RiverInfo", "RiverInfo report queued offline: $typeId at ($lat,$lng)")
    }

    /** Flush all pending reports. */
    suspend fun syncPendingReports(licenseKey: String) = withContext(Dispatchers.IO) {
        val pending = pendingDao.getPending()
        // Returning early avoids logging and the bulk delete when the queue is empty.
        if (pending.isEmpty()) return@withContext
        Log.d("RiverInfo", "Syncing ${pending.size} pending RiverInfo reports")

        var synced = 0
        for (item in pending) {
            // Captain and vessel names are not stored in PendingRiReport, so queued reports go out
            // with the empty defaults.
            val result = submitReport(
                licenseKey  = licenseKey,
                typeId      = item.typeId,
                lat         = item.lat,
                lng         = item.lng,
                description = item.description,
                source      = item.source
            )
            // Only "error" keeps an item pending; "merged" and "already_confirmed" count as
            // delivered, so a server-side merge never causes resubmission.
            if (result != "error") {
                pendingDao.markSynced(item.localId)
                synced++
            }
        }
        // Synced rows are marked one by one and deleted in bulk afterwards, so a crash mid-loop
        // leaves already-sent items marked rather than resent.
        if (synced > 0) pendingDao.deleteSynced()
    }

    // ── Confirm / Vote ─────────────────────────────────────────────────

    /** POST /api/ri/reports/<id>/confirm → "ok" | "already_voted" | "error" */
    suspend fun confirmReport(licenseKey: String, reportId: String, vote: String): String =
        withContext(Dispatchers.IO) {
            try {
                val body = gson.toJson(mapOf("vote" to vote))
                    .toRequestBody("application/json".toMediaType())
                val req = Request.Builder()
                    .url("$baseUrl/api/ri/reports/$reportId/confirm")
                    .withKey(licenseKey)
                    .post(body)
                    .build()
                val resp = client.newCall(req).execute()
                when {
                    // Both 200 and 201 count as a recorded vote; 409 is the server rejecting a
                    // repeat vote.
                    resp.code == 200 || resp.code == 201 -> "ok"
                    resp.code == 409                     -> "already_voted"
                    else                                 -> "error"
                }
            } catch (e: Exception) {
                Log.w("RiverInfo", "confirmReport failed: $e")
                "error"
            }
        }

    // ── Local Room queries ─────────────────────────────────────────────

    suspend fun getCachedReportTypes(): List<RiReportType> =
        withContext(Dispatchers.IO) {
            // Read errors surface as an empty list, the same as an empty cache.
            try { typeDao.getActive() } catch (e: Exception) { emptyList() }
        }

    /**
     * Falls back to a default RiConfig when nothing is stored or the stored JSON cannot be parsed.
     */
    suspend fun getCachedConfig(): RiConfig {
        return try {
            val json = context.riDataStore.data.first()[RI_CONFIG_KEY]
            if (json == null) RiConfig()
            else gson.fromJson(json, RiConfig::class.java) ?: RiConfig()
        } catch (e: Exception) { RiConfig() }
    }
}
