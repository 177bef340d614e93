package com.example.riverpilot.navigation.data

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import com.example.riverpilot.data.EndpointConfig

/**
 * Repository koji dohvaća IENC podatke sa servera
 * Podržava cache u internoj memoriji za offline rad
 */
class IencRepository(private val context: Context) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    // Server redoslijed pokušaja — javni endpoint prvi, lokalni fallback
    private val baseUrls = listOf(
        "https://www.charts-server.example",    // Produkcija (javni)
        "https://${EndpointConfig.LAN_HOST}:8094"             // Lokalni LAN fallback
    )

    private val cacheDir: File = File(context.cacheDir, "ienc").also { it.mkdirs() }

    /**
     * Dohvati listu dostupnih IENC regija
     */
    suspend fun fetchRegions(): List<IencRegion> = withContext(Dispatchers.IO) {
        // URLs are tried in order; the first parsed list wins, and only total failure returns an
        // empty list.
        for (baseUrl in baseUrls) {
            try {
                val request = Request.Builder().url("$baseUrl/api/ienc/regions").build()
                val response = client.newCall(request).execute()
                // No isSuccessful check here, so an error body reaches Gson; a parse exception or
                // null result moves on to the next URL.
                val body = response.body?.string() ?: continue
                response.close()
                val type = object : TypeToken<List<IencRegion>>() {}.type
                val result: List<IencRegion> = gson.fromJson(body, type) ?: continue
                Log.d("RiverPilotNetwork", "IENC regions: ${result.size}")
                return@withContext result
            } catch (e: Exception) {
                // pokušaj sljedeći URL
            }
        }
        Log.d("RiverPilotNetwork", "IENC regions: server nedostupan")
        emptyList()
    }

    /**
     * Dohvati IENC GeoJSON sektora za dani region
     *
     * @param region   ID regija
     * @param sectorKey Ključ sektora (prema IencRegion.sectors)
     * @param layer    IENC layer
     * @param chartDate Datum karte, koristi se u imenu cache datoteke
     */
    suspend fun fetchSector(
        region: String,
        sectorKey: String,
        layer: IencLayer,
        chartDate: String
    ): IencSector? = withContext(Dispatchers.IO) {
        // Cache key includes chartDate, so a new chart edition misses the old file instead of
        // serving stale GeoJSON; old editions stay on disk until clearCache.
        val cacheFile = cacheFileFor("${region}_${sectorKey}_${layer.apiName}_${chartDate}.geojson")
        // A cached file is returned without any network call, even when the server has newer data
        // for the same date.
        if (cacheFile != null && cacheFile.exists()) {
            return@withContext IencSector(
                sectorKey = sectorKey,
                region = region,
                layer = layer,
                geojson = cacheFile.readText()
            )
        }
        for (baseUrl in baseUrls) {
            try {
                val url = "$baseUrl/api/ienc/$region/$sectorKey/${layer.apiName}"
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                // Non-2xx responses are skipped so an error page is never written into the cache.
                if (!response.isSuccessful) { response.close(); continue }
                val geojson = response.body?.string() ?: continue
                response.close()
                cacheFile?.writeText(geojson)
                Log.d("RiverPilotNetwork", "IENC fetched+cached: $region/$sectorKey/${layer.apiName}")
                return@withContext IencSector(sectorKey = sectorKey, region = region, layer = layer, geojson = geojson)
            } catch (e: Exception) {
                // pokušaj sljedeći URL
            }
        }
        null
    }

    /**
     * Vraća cache datoteku samo ako se nalazi izravno u cache direktoriju
     */
    private fun cacheFileFor(name: String): File? {
        val file = File(cacheDir, name).canonicalFile
        // Canonical paths resolve ".." and separators inside region, sectorKey or chartDate; a
        // name that escapes cacheDir or lands in a subdirectory yields null, so that sector is
        // fetched but never cached.
        return file.takeIf { it.parentFile == cacheDir.canonicalFile }
    }

    /**
     * Očisti cache ENC podataka; ako je region zadan, briše samo datoteke tog regija
     */
    fun clearCache(region: String? = null) {
        // listFiles returns null if the directory is missing, which makes this a no-op.
        cacheDir.listFiles()?.forEach { file ->
            if (region == null || file.name.startsWith("${region}_")) {
                // Prefix "region_" keeps "ab" from matching files of region "abc".
                file.delete()
            }
        }
    }
}
