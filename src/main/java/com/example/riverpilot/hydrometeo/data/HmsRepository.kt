/*
 * Fetches current weather, water temperature, UV index, river navigation data and IENC chart
 * features over HTTP with OkHttp, and parses the JSON bodies with Gson into the app's models. Each
 * public suspend function runs its blocking calls on Dispatchers.IO and reports a failed call or
 * failed parse as null, an empty list or a failure pair rather than as an exception. The two
 * weather paths share the private water-temperature helper. The OpenWeatherMap path and the key
 * test both get UV from fetchUvOwm. River data and IENC features try a list of base URLs in order
 * and return the first usable answer.
 */
package com.example.riverpilot.hydrometeo.data

import android.util.Log
import com.example.riverpilot.selfhealing.data.CrashHandler
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import com.example.riverpilot.data.EndpointConfig

/**
 * Keeps no mutable state beyond the injected Gson and client. Every request goes through apiClient
 * or a client derived from it, except the key test, which builds its own client.
 */
class HmsRepository(
    private val gson: Gson,
    private val apiClient: OkHttpClient
) {

    /**
     * newBuilder shares the base client's connection pool and dispatcher and changes only the read
     * timeout, to 40 seconds. Only fetchRiverData uses this client.
     */
    private val riverDataClient = apiClient.newBuilder()
        .readTimeout(40L, TimeUnit.SECONDS)
        .build()

    // ========== WEATHER ==========

    suspend fun fetchWeather(
        lat: Double, lon: Double,
        forecastBaseUrl: String = "https://api.open-meteo.com/v1/forecast",
        marineBaseUrl: String = "https://marine-api.open-meteo.com/v1/marine"
    ): WeatherInfo? = withContext(Dispatchers.IO) {
        try {
            // The URL asks only for the current block and sets wind_speed_unit=kmh, so wind values
            // arrive already in km/h. The OpenWeatherMap path has to convert its wind values.
            val url = "$forecastBaseUrl?latitude=$lat&longitude=$lon" +
                "&current=temperature_2m,apparent_temperature,wind_speed_10m,wind_direction_10m,wind_gusts_10m,uv_index" +
                "&wind_speed_unit=kmh"
            val request = Request.Builder().url(url).build()
            // use closes the response even when return@withContext leaves early. An HTTP error or
            // an empty body therefore returns null without ever making the water-temperature
            // request.
            val weatherInfo = apiClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body?.string() ?: return@withContext null
                val json = gson.fromJson(body, JsonObject::class.java)
                // getAsJsonObject returns null when "current" is absent. The first get on it then
                // throws, so that case ends in the catch below as null.
                val current = json.getAsJsonObject("current")
                // Temperature, wind speed, wind direction and gusts are required: a missing field
                // makes asDouble run on null and throw, which fails the whole fetch. feelsLike and
                // uvIndex are allowed to be absent.
                WeatherInfo(
                    airTemp = current.get("temperature_2m").asDouble,
                    feelsLike = current.get("apparent_temperature")?.asDouble,
                    windSpeed = current.get("wind_speed_10m").asDouble,
                    windDirection = current.get("wind_direction_10m").asDouble,
                    windGusts = current.get("wind_gusts_10m").asDouble,
                    uvIndex = current.get("uv_index")?.asDouble,
                    isLoaded = true
                )
            }
            // A failed marine request gives a null waterTemp but keeps the weather that was
            // already parsed.
            val waterTemp = fetchWaterTemp(lat, lon, marineBaseUrl)
            weatherInfo.copy(waterTemp = waterTemp)
        } catch (e: Exception) {
            Log.e("BMS_DEBUG", "Weather Error: ${e.message}")
            CrashHandler.logError("fetchWeather", "Open-Meteo fetch pao: ${e.message}", e)
            null
        }
    }

    /**
     * OpenWeatherMap-backed variant of [fetchWeather].
     * Returns the same WeatherInfo shape; uvIndex is fetched separately
     * through [fetchUvOwm].
     */
    suspend fun fetchWeatherOwm(
        lat: Double, lon: Double,
        apiKey: String,
        marineBaseUrl: String = "https://marine-api.open-meteo.com/v1/marine"
    ): WeatherInfo? = withContext(Dispatchers.IO) {
        try {
            // units=metric returns temperatures in °C and wind in metres per second, which is why
            // wind and gusts are multiplied by 3.6 below.
            val url = "https://api.openweathermap.org/data/2.5/weather?lat=$lat&lon=$lon&appid=$apiKey&units=metric"
            val request = Request.Builder().url(url).build()
            val weatherInfo = apiClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w("RiverPilotNetwork", "OWM HTTP ${response.code}")
                    return@withContext null
                }
                val body = response.body?.string() ?: return@withContext null
                val json = gson.fromJson(body, JsonObject::class.java)
                val main = json.getAsJsonObject("main")
                val wind = json.getAsJsonObject("wind")
                // Unlike fetchWeather, missing fields default to 0.0 instead of throwing. A body
                // without "main" still produces a loaded WeatherInfo with an air temperature of 0
                // °C.
                val temp = main?.get("temp")?.asDouble ?: 0.0
                val feels = main?.get("feels_like")?.asDouble
                val windMs = wind?.get("speed")?.asDouble ?: 0.0
                // Converts m/s to km/h: 5 m/s × 3.6 = 18 km/h, the same unit that fetchWeather
                // requests.
                val windKmh = windMs * 3.6
                val windDir = wind?.get("deg")?.asDouble ?: 0.0
                val gustsMs = wind?.get("gust")?.asDouble ?: 0.0
                val gustsKmh = gustsMs * 3.6
                WeatherInfo(
                    airTemp = temp,
                    feelsLike = feels,
                    windSpeed = windKmh,
                    windDirection = windDir,
                    windGusts = gustsKmh,
                    isLoaded = true
                )
            }
            // UV and water temperature are two more sequential requests. Both report failure as
            // null, so only the main weather request can make this function return null.
            val uvIndex = fetchUvOwm(lat, lon, apiKey)
            val waterTemp = fetchWaterTemp(lat, lon, marineBaseUrl)
            weatherInfo.copy(waterTemp = waterTemp, uvIndex = uvIndex)
        } catch (e: Exception) {
            Log.e("RiverPilotNetwork", "OWM Weather Error: ${e.message}")
            CrashHandler.logError("fetchWeatherOwm", "OWM fetch pao: ${e.message}", e)
            null
        }
    }

    /**
     * Has no dispatcher switch of its own; both callers in this class call it inside
     * withContext(Dispatchers.IO). The non-local return null still lets use close the response.
     * Any exception becomes null, so this helper never fails its caller.
     */
    private suspend fun fetchWaterTemp(
        lat: Double, lon: Double,
        baseUrl: String = "https://marine-api.open-meteo.com/v1/marine"
    ): Double? {
        return try {
            val url = "$baseUrl?latitude=$lat&longitude=$lon&current=sea_surface_temperature"
            val request = Request.Builder().url(url).build()
            apiClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                val json = gson.fromJson(body, JsonObject::class.java)
                val current = json.getAsJsonObject("current") ?: return null
                // A missing key gives null through the safe call. An explicit JSON null makes
                // asDouble throw, and the catch turns that into null too.
                current.get("sea_surface_temperature")?.asDouble
            }
        } catch (e: Exception) {
            null
        }
    }

    /** OWM UV Index. Uses One Call 3.0 and falls back to the legacy v2.5
     *  /uvi endpoint. Returns null if neither endpoint succeeds. */
    suspend fun fetchUvOwm(lat: Double, lon: Double, apiKey: String): Double? =
        withContext(Dispatchers.IO) {
            // Try One Call 3.0 first
            val oneCallUv = runCatching {
                // exclude cuts the One Call response down to the current block, the only part this
                // code reads.
                val url = "https://api.openweathermap.org/data/3.0/onecall?lat=$lat&lon=$lon" +
                    "&exclude=minutely,hourly,daily,alerts&appid=$apiKey"
                apiClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val body = resp.body?.string() ?: return@use null
                    gson.fromJson(body, JsonObject::class.java)
                        ?.getAsJsonObject("current")
                        ?.get("uvi")?.asDouble
                }
            }.getOrNull()

            // Any of an HTTP error, a missing "uvi" field or an exception leaves oneCallUv null and
            // falls through to v2.5.
            if (oneCallUv != null) {
                Log.d("RiverPilotNetwork", "OWM UV (One Call 3.0): $oneCallUv")
                return@withContext oneCallUv
            }

            // Fallback: legacy v2.5 /uvi (returns {"value": N})
            val legacyUv = runCatching {
                val url = "https://api.openweathermap.org/data/2.5/uvi?lat=$lat&lon=$lon&appid=$apiKey"
                apiClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.w("RiverPilotNetwork", "OWM UVI v2.5 HTTP ${resp.code}")
                        return@use null
                    }
                    val body = resp.body?.string() ?: return@use null
                    // The v2.5 body holds the index at the top level under "value", not inside
                    // "current".
                    gson.fromJson(body, JsonObject::class.java)?.get("value")?.asDouble
                }
            }.getOrNull()

            if (legacyUv != null) {
                Log.d("RiverPilotNetwork", "OWM UV (v2.5/uvi fallback): $legacyUv")
            } else {
                Log.w("RiverPilotNetwork", "OWM UV: both endpoints failed ($lat, $lon)")
            }
            // Null here means both endpoints failed; a successful One Call result has already
            // returned above.
            legacyUv
        }

    /**
     * Test OWM API key brzim current-weather pozivom za datu lokaciju
     * (ili Beograd ako lat/lon nisu dostupni).
     * Vraca Pair(uspesno, poruka) — poruka je human-readable opis rezultata.
     */
    suspend fun testOwmApiKey(
        apiKey: String,
        lat: Double,
        lon: Double
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            // Zero counts as "no location", and each coordinate is checked on its own. A call with
            // (0.0, 20.0) tests at latitude 44.8176 and longitude 20.0.
            val testLat = lat.takeIf { it != 0.0 } ?: 44.8176
            val testLon = lon.takeIf { it != 0.0 } ?: 20.4633
            val url = "https://api.openweathermap.org/data/2.5/weather?lat=$testLat&lon=$testLon&appid=$apiKey&units=metric"
            // Builds a new client on every call, with an 8 s connect timeout and a 10 s read
            // timeout, so the key check gives up sooner than the 40 s river-data client.
            val testClient = OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(url).build()
            // OkHttp does not throw on statuses outside 2xx; the when below sorts them by code.
            val response = testClient.newCall(request).execute()
            when (response.code) {
                in 200..299 -> {
                    // string() reads the whole body into memory, so closing the response
                    // afterwards does not affect the parsing below.
                    val body = response.body?.string() ?: return@withContext Pair(false, "Prazan odgovor servera")
                    response.close()
                    // Izvuci kljucne podatke za prikaz u logu
                    val json = runCatching {
                        gson.fromJson(body, JsonObject::class.java)
                    }.getOrNull() ?: return@withContext Pair(false, "Neispravan JSON format")

                    val main = json.getAsJsonObject("main")
                    val wind = json.getAsJsonObject("wind")

                    // Rounds to whole degrees: 21.6 becomes "22°C". A missing temperature shows
                    // "?°C".
                    val temp = main?.get("temp")?.asDouble
                        ?.let { "%.0f°C".format(it) } ?: "?°C"
                    // Example: a wind speed of 4.2 m/s × 3.6 = 15.12, shown as "15 km/h". A gust
                    // that is missing or 0 leaves out the gust part.
                    val windKmh = (wind?.get("speed")?.asDouble ?: 0.0) * 3.6
                    val windGust = (wind?.get("gust")?.asDouble ?: 0.0) * 3.6
                    val windStr = "%.0f km/h".format(windKmh)
                    val gustStr = if (windGust > 0) " (naleti %.0f)".format(windGust) else ""

                    // UV test using the same helper as the main fetch path
                    val uv = runCatching { fetchUvOwm(testLat, testLon, apiKey) }.getOrNull()
                    val uvStr = uv?.let { "  UV %.1f".format(it) } ?: "  UV —"

                    // A typical result reads "AIR 22°C  WIND 15 km/h (naleti 29)  UV 5.3".
                    Pair(true, "AIR $temp  WIND $windStr$gustStr$uvStr")
                }
                // Only 401, 403 and 429 get their own messages. Every other status outside
                // 200..299 gets the generic server-error text.
                401 -> { response.close(); Pair(false, "HTTP 401 — Neispravan API ključ") }
                403 -> { response.close(); Pair(false, "HTTP 403 — Pristup odbijen") }
                429 -> { response.close(); Pair(false, "HTTP 429 — Prekoračen limit poziva") }
                else -> { response.close(); Pair(false, "HTTP ${response.code} — Greška servera") }
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException and UnknownHostException are subclasses of IOException, so
            // their clauses must come before the IOException clause to get their own messages.
            Pair(false, "Timeout — server nije odgovorio")
        } catch (e: UnknownHostException) {
            Pair(false, "Nema interneta ili DNS greška")
        } catch (e: IOException) {
            // Exception messages are cut to 80 characters; a null message falls back to a fixed
            // text.
            Pair(false, e.message?.take(80) ?: "I/O greška")
        } catch (e: Exception) {
            Pair(false, e.message?.take(80) ?: "Nepoznata greška")
        }
    }

    // ========== RIVER DATA API ==========

    suspend fun fetchRiverData(lat: Double, lon: Double, countryCode: String = "RS"): RiverDataResult? = withContext(Dispatchers.IO) {
        // URLs are tried in order; the first one that returns a JSON object with a 2xx status
        // wins.
        val riverDataUrls = listOf(
            "https://api.dataproxy.example/api/river-data",
            "https://${EndpointConfig.LAN_HOST}:8083/api/river-data"
        )

        // Each URL has its own try. A failure is logged and the loop moves on to the next URL, and
        // null is returned only after every URL has failed.
        for (baseUrl in riverDataUrls) {
            try {
                val url = "$baseUrl?lat=$lat&lon=$lon&country=$countryCode"
                // Uses riverDataClient for its 40 s read timeout.
                val response = riverDataClient.newCall(Request.Builder().url(url).build()).execute()
                val statusCode = response.code
                // A null body skips straight to the next URL.
                val body = response.body?.string() ?: continue
                response.close()
                Log.w("RiverPilotNetwork", "fetchRiverData OK $url -> HTTP $statusCode len=${body.length}")
                // An empty or unparsable body becomes null instead of an exception. Only a status
                // of 500 or above with such a body is also reported to CrashHandler; other
                // non-JSON replies are skipped silently.
                val json: JsonObject? = runCatching { gson.fromJson(body, JsonObject::class.java) }.getOrNull()
                if (json == null) {
                    if (statusCode >= 500) {
                        Log.w("RiverPilotNetwork", "fetchRiverData: $url HTTP $statusCode — vratio non-JSON")
                        CrashHandler.logError("fetchRiverData", "Server error HTTP $statusCode — $url vratio non-JSON")
                    }
                    continue
                }
                // An error status with a JSON body (e.g. {"error": ...}) moves on to the next URL.
                if (!response.isSuccessful) continue

                // The weather block is optional, and weather is null when it is absent. Inside it
                // only airTemp and the three wind values default to 0.0. A value of the wrong type
                // still throws, which abandons this URL and moves to the next.
                val weatherJson = json.getAsJsonObject("weather")
                val weather = weatherJson?.let { w ->
                    WeatherInfo(
                        airTemp = w.optDouble("airTemp") ?: 0.0,
                        feelsLike = w.optDouble("feelsLike"),
                        waterTemp = w.optDouble("waterTemp"),
                        windSpeed = w.optDouble("windSpeed") ?: 0.0,
                        windDirection = w.optDouble("windDirection") ?: 0.0,
                        windGusts = w.optDouble("windGusts") ?: 0.0,
                        uvIndex = w.optDouble("uvIndex"),
                        pressure = w.optDouble("pressure"),
                        humidity = w.optInt("humidity"),
                        visibility = w.optInt("visibility"),
                        rainMm = w.optDouble("rainMm"),
                        cloudCover = w.optInt("cloudCover"),
                        condition = w.optString("condition"),
                        updatedAt = w.optString("updatedAt"),
                        isLoaded = true
                    )
                }

                // Each section is parsed in its own try, so one malformed section becomes an empty
                // list without losing the others. For example, a broken "alerts" array still
                // returns the stations.
                val stations = try {
                    json.getAsJsonObject("waterLevel")?.getAsJsonArray("stations")
                        ?.map { gson.fromJson(it, WaterLevelStation::class.java) }
                        ?: emptyList()
                } catch (_: Exception) { emptyList() }
                val alerts = try {
                    json.getAsJsonArray("alerts")
                        ?.map { gson.fromJson(it, NavigationAlert::class.java) }
                        ?: emptyList()
                } catch (_: Exception) { emptyList() }
                // Bridges and clearances both sit under navigation.infrastructure. Vessels sit
                // directly under navigation.
                val bridges = try {
                    json.getAsJsonObject("navigation")?.getAsJsonObject("infrastructure")?.getAsJsonArray("bridges")
                        ?.map { gson.fromJson(it, RiverBridge::class.java) }
                        ?: emptyList()
                } catch (_: Exception) { emptyList() }
                val clearances = try {
                    json.getAsJsonObject("navigation")?.getAsJsonObject("infrastructure")?.getAsJsonArray("clearances")
                        ?.map { gson.fromJson(it, RiverClearance::class.java) }
                        ?: emptyList()
                } catch (_: Exception) { emptyList() }

                val vessels = try {
                    json.getAsJsonObject("navigation")?.getAsJsonArray("vessels")
                        ?.map { gson.fromJson(it, AisVessel::class.java) }
                        ?: emptyList()
                } catch (_: Exception) { emptyList() }

                // Gson returns null for a null JsonElement, so a missing _meta gives a null meta,
                // the same as a parse failure.
                val meta = try {
                    gson.fromJson(json.getAsJsonObject("_meta"), RiverDataMeta::class.java)
                } catch (_: Exception) { null }

                Log.d("RiverPilotNetwork", "River data: ${stations.size} stanica, ${alerts.size} upozorenja, ${bridges.size} mostova, ${clearances.size} klirensa, ${vessels.size} brodova")
                // Returning from withContext ends the loop at the first URL that gives a 2xx
                // status with a JSON object.
                return@withContext RiverDataResult(weather, stations, alerts, bridges, clearances, vessels, meta)
            } catch (e: Exception) {
                Log.w("RiverPilotNetwork", "fetchRiverData FAIL $baseUrl -> ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        Log.d("RiverPilotNetwork", "River data proxy nedostupan — koristim fetchWeather fallback")
        null
    }

    suspend fun fetchIencFeatures(
        lat: Double,
        lon: Double,
        countryCode: String = "RS"
    ): List<IencFeature> = withContext(Dispatchers.IO) {
        val urls = listOf(
            "https://api.dataproxy.example/api/ienc-features",
            "https://${EndpointConfig.LAN_HOST}:8083/api/ienc-features"
        )

        // Uses the same first-success loop as fetchRiverData, but on apiClient with its default
        // timeouts and without checking the HTTP status. Any body that parses to an object with a
        // "features" array is accepted.
        for (baseUrl in urls) {
            try {
                val url = "$baseUrl?lat=$lat&lon=$lon&country=$countryCode"
                val request = Request.Builder().url(url).build()
                val response = apiClient.newCall(request).execute()
                val body = response.body?.string() ?: continue
                response.close()

                val json = gson.fromJson(body, JsonObject::class.java) ?: continue
                // A body without a "features" array moves on to the next URL instead of returning
                // an empty list.
                val featuresArr = json.getAsJsonArray("features") ?: continue
                // Elements that fail to parse are dropped one by one, then those whose isValid is
                // false are removed. For example, 10 elements with 1 unparsable and 2 invalid
                // leave 7.
                val features = featuresArr.mapNotNull { el ->
                    try { gson.fromJson(el, IencFeature::class.java) } catch (_: Exception) { null }
                }.filter { it.isValid }

                Log.d("RiverPilotNetwork", "IENC features: ${features.size} objekata za $countryCode")
                return@withContext features
            } catch (e: Exception) {
                continue
            }
        }

        Log.d("RiverPilotNetwork", "IENC features: server nedostupan")
        // When every URL fails, the result is the same empty list as a reply with no valid
        // features.
        emptyList()
    }

    /**
     * These helpers return null both for a missing key and for an explicit JSON null. A value of
     * the wrong type, such as a non-numeric string, still throws, and fetchRiverData's per-URL
     * catch handles that.
     */
    private fun JsonObject.optDouble(key: String): Double? =
        get(key)?.takeIf { !it.isJsonNull }?.asDouble

    private fun JsonObject.optInt(key: String): Int? =
        get(key)?.takeIf { !it.isJsonNull }?.asInt

    private fun JsonObject.optString(key: String): String? =
        get(key)?.takeIf { !it.isJsonNull }?.asString
}
