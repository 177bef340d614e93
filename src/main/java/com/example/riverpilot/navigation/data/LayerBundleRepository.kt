package com.example.riverpilot.navigation.data

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import com.example.riverpilot.data.EndpointConfig

/**
 * Dohvaća statičke IENC slojeve kao JEDAN geojson bundle s backend-a.
 *
 * Strategija:
 *  1. Traži layer-bundle redom na svim konfiguriranim adresama
 *  2. Cache-a raw geojson na disk
 *  3. Splita feature-e po `_layer` property-ju na zasebne IencSector objekte
 */
class LayerBundleRepository(private val context: Context) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // Adrese se probaju redom dok jedna ne vrati bundle.
    private val baseUrls = listOf("https://www.chart-bundles.example", "https://${EndpointConfig.LAN_HOST}:8094")

    private val cacheDir = File(context.cacheDir, "ienc_bundle").apply { mkdirs() }

    /**
     * Dohvatli sve static layer-e za (region, sectorKey) u 1 HTTP roundtrip-u.
     * Vraća listu IencSector objekata (po layer-u) – pozivatelj ne mora znati
     * da je bundle bio iza scene.
     *
     * Ako bundle nije dostupan, vraća praznu listu.
     */
    suspend fun fetchStaticSectors(region: String, sectorKey: String, country: String, chartDate: String): List<IencSector> =
        withContext(Dispatchers.IO) {
            // The cache key includes chartDate, so a new chart date fetches a fresh bundle; the
            // server request itself never sends chartDate.
            // A name that would leave cacheDir or land in a subdirectory (a separator or ".." in a
            // part) gives no cache file, so that bundle is fetched but not cached.
            val cacheFile = File(cacheDir, "${region}_${sectorKey}_${country}_${chartDate}.geojson").canonicalFile
                .takeIf { it.parentFile == cacheDir.canonicalFile }
            val geoJson: String = when {
                // An existing cache file is used as is, with no expiry; only clearCache removes
                // it.
                cacheFile?.exists() == true -> cacheFile.readText()
                else -> fetchFromServer(region, sectorKey, country)?.also { cacheFile?.writeText(it) }
                    ?: return@withContext emptyList()
            }
            splitByLayer(geoJson, region, sectorKey)
        }

    private fun fetchFromServer(region: String, sectorKey: String, country: String): String? {
        for (baseUrl in baseUrls) {
            try {
                val url = "$baseUrl/api/layer-bundle/static?country=$country&region=$region&sector=$sectorKey"
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                // A non-2xx reply moves on to the next address rather than failing the whole
                // fetch.
                if (!response.isSuccessful) { response.close(); continue }
                response.body?.string()?.let {
                    response.close()
                    Log.d("RiverPilotNetwork", "layer-bundle fetched: $region/$sectorKey ($country)")
                    // The first address that returns a body wins; later addresses are not tried.
                    return it
                }
            } catch (e: Exception) {
                // probaj sljedeći endpoint
            }
        }
        // Reached only when every address failed, returned an error status or threw.
        Log.w("RiverPilotNetwork", "layer-bundle nedostupan: $region/$sectorKey")
        return null
    }

    /**
     * Splita single FeatureCollection u per-layer IencSector objekte koristeći
     * `_layer` property.
     */
    private fun splitByLayer(geoJson: String, region: String, sectorKey: String): List<IencSector> {
        val byLayer = HashMap<IencLayer, JSONArray>()
        try {
            val root = JSONObject(geoJson)
            val features = root.optJSONArray("features") ?: return emptyList()
            for (i in 0 until features.length()) {
                val feat = features.optJSONObject(i) ?: continue
                // Features without properties or without a `_layer` value are dropped.
                val layerName = feat.optJSONObject("properties")?.optString("_layer") ?: continue
                // Layer names that IencLayer does not recognise are skipped rather than failing
                // the parse.
                val layer = IencLayer.fromApiName(layerName) ?: continue
                byLayer.getOrPut(layer) { JSONArray() }.put(feat)
            }
        } catch (e: Exception) {
            // Malformed JSON yields an empty list, but the cached file stays on disk and is read
            // again next time.
            Log.w("RiverPilotNetwork", "layer-bundle parse: ${e.message}")
            return emptyList()
        }
        // Output order follows HashMap iteration, so layer order is not stable between calls.
        return byLayer.map { (layer, arr) ->
            val obj = JSONObject().apply {
                put("type", "FeatureCollection")
                put("features", arr)
            }
            IencSector(
                sectorKey = sectorKey,
                region = region,
                layer = layer,
                geojson = obj.toString()
            )
        }
    }

    /** Briši keš za (region ili sve). */
    fun clearCache(region: String? = null) {
        cacheDir.listFiles()?.forEach {
            // Matching on the "region_" prefix means a region whose name is a prefix of another,
            // such as "a" and "a_b", clears both.
            if (region == null || it.name.startsWith("${region}_")) it.delete()
        }
    }
}
