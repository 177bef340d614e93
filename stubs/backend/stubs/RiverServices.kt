// Stand-in for the river, weather and chart servers, answered by Backend's listeners: the river-data
// proxy (/api/river-data, /api/ienc-features), Open-Meteo (forecast and marine), OpenWeatherMap
// (current weather and UV) and the IENC chart servers (regions, sector layers, static layer
// bundles). Answers are computed from stub-data.json: what lies near the asked position or inside
// the asked chart sector, the nearest weather observation, OWM's units and key check.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

object RiverServices {
    private const val NEAR_KM = 100.0

    /** The answer for [r], or null when the path is not one of these servers'. */
    fun route(r: Backend.Request, data: JsonObject): Backend.Response? {
        val p = r.path
        fun num(name: String) = r.query[name]?.toDoubleOrNull()
        return when {
            p == "/api/river-data" -> riverData(data, num("lat") ?: return bad(), num("lon") ?: return bad(), r.query["country"] ?: "RS")
            p == "/api/ienc-features" -> Backend.json(200, JsonObject().apply {
                add("features", JsonArray().apply {
                    data.getAsJsonArray("ienc_features").map { it.asJsonObject }
                        .filter { it.str("country") == (r.query["country"] ?: "RS") && near(it, num("lat") ?: 0.0, num("lon") ?: 0.0, 300.0) }
                        .forEach { add(it) }
                })
            })
            r.host == "api.open-meteo.com" && p == "/v1/forecast" -> openMeteo(data, r, "forecast")
            r.host == "marine-api.open-meteo.com" && p == "/v1/marine" -> openMeteo(data, r, "marine")
            r.host == "api.openweathermap.org" -> owm(data, r)
            p == "/api/ienc/regions" -> Backend.json(200, data["ienc"].asJsonObject["regions"])
            p.startsWith("/api/ienc/") -> p.removePrefix("/api/ienc/").split('/').takeIf { it.size == 3 }?.let { (region, sector, layer) ->
                val features = chartFeatures(data, region, sector) { it == layer }
                if (features.size() == 0) Backend.json(404, "error" to "no $layer in $region/$sector") else Backend.json(200, collection(features))
            }
            p == "/api/layer-bundle/static" -> {
                val features = chartFeatures(data, r.query["region"] ?: "", r.query["sector"] ?: "") { true }
                Backend.json(200, collection(features))
            }
            else -> null
        }
    }

    private fun bad() = Backend.json(400, "error" to "lat and lon are required")

    fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 6371.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun near(item: JsonObject, lat: Double, lon: Double, km: Double = NEAR_KM) =
        distanceKm(lat, lon, item.num("lat"), item.num("lon")) <= km

    /** The proxy's answer: the country's items within 100 km, vessels with their distance; weather only where the country has it. */
    private fun riverData(data: JsonObject, lat: Double, lon: Double, country: String): Backend.Response {
        val source = data["river_data"].asJsonObject[country]?.asJsonObject ?: JsonObject()
        fun nearby(name: String) = JsonArray().apply {
            source.getAsJsonArray(name)?.map { it.asJsonObject }?.filter { near(it, lat, lon) }?.forEach { add(it.deepCopy()) }
        }
        val vessels = nearby("vessels").onEach { v ->
            v.asJsonObject.addProperty("dist_km", distanceKm(lat, lon, v.asJsonObject.num("lat"), v.asJsonObject.num("lon")).toInt())
        }
        return Backend.json(200, JsonObject().apply {
            source["weather"]?.let { add("weather", it) }
            add("waterLevel", JsonObject().apply { add("stations", nearby("stations")) })
            add("alerts", nearby("alerts"))
            add("navigation", JsonObject().apply {
                add("infrastructure", JsonObject().apply { add("bridges", nearby("bridges")); add("clearances", nearby("clearances")) })
                add("vessels", vessels)
            })
            add("_meta", JsonObject().apply {
                addProperty("weather_source", if (source.has("weather")) "proxy" else "none")
                addProperty("water_level_source", country.lowercase() + "-hidro")
                addProperty("alerts_source", "nts")
                addProperty("generated_at", java.time.Instant.now().toString())
            })
        })
    }

    private fun nearestObservation(data: JsonObject, lat: Double, lon: Double): JsonObject =
        data.getAsJsonArray("weather_observations").map { it.asJsonObject }
            .minBy { distanceKm(lat, lon, it.num("lat"), it.num("lon")) }

    /** Open-Meteo: the nearest observation's values for the fields asked in `current`. */
    private fun openMeteo(data: JsonObject, r: Backend.Request, kind: String): Backend.Response {
        // A missing coordinate gives a body with only "reason", unlike Open-Meteo, whose 400
        // answers also carry "error": true.
        val lat = r.query["latitude"]?.toDoubleOrNull() ?: return Backend.json(400, "reason" to "latitude is required")
        val lon = r.query["longitude"]?.toDoubleOrNull() ?: return Backend.json(400, "reason" to "longitude is required")
        val obs = nearestObservation(data, lat, lon)
        val current = JsonObject().apply {
            r.query["current"].orEmpty().split(',').map { it.trim() }.forEach { field ->
                obs[field]?.takeIf { !it.isJsonNull }?.let { add(field, it) }
            }
        }
        // The answer echoes the asked coordinates and holds only the requested values, unlike
        // Open-Meteo, which returns the coordinates of the grid cell it used and adds time,
        // interval and a current_units object beside the values.
        return Backend.json(200, JsonObject().apply {
            addProperty("latitude", lat); addProperty("longitude", lon)
            // Marine data exists only where the observation has a water temperature.
            if (kind == "forecast" || current.size() > 0) add("current", current)
        })
    }

    /** OpenWeatherMap: the key must be one that the system config hands out; wind in m/s. */
    private fun owm(data: JsonObject, r: Backend.Request): Backend.Response {
        val keys = data["system_config"].asJsonObject.getAsJsonArray("meteo_services").map { it.asJsonObject.str("api_key") }.filter { it.isNotBlank() }
        if (r.query["appid"] !in keys) return Backend.json(401, "cod" to 401, "message" to "Invalid API key")
        val lat = r.query["lat"]?.toDoubleOrNull() ?: return Backend.json(400, "cod" to 400, "message" to "Nothing to geocode")
        val lon = r.query["lon"]?.toDoubleOrNull() ?: return Backend.json(400, "cod" to 400, "message" to "Nothing to geocode")
        val obs = nearestObservation(data, lat, lon)
        return when (r.path) {
            "/data/2.5/weather" -> Backend.json(200, JsonObject().apply {
                // The units query parameter is never read, so temp is the observation's stored
                // value whatever is asked, unlike OpenWeatherMap, which gives kelvin by default
                // and honours units=metric or imperial.
                add("main", JsonObject().apply { addProperty("temp", obs.num("temperature_2m")); addProperty("feels_like", obs.num("apparent_temperature")) })
                add("wind", JsonObject().apply {
                    addProperty("speed", obs.num("wind_speed_10m") / 3.6); addProperty("deg", obs.num("wind_direction_10m"))
                    addProperty("gust", obs.num("wind_gusts_10m") / 3.6)
                })
            })
            "/data/3.0/onecall" -> Backend.json(200, JsonObject().apply { add("current", JsonObject().apply { addProperty("uvi", obs.num("uv_index")) }) })
            "/data/2.5/uvi" -> Backend.json(200, JsonObject().apply { addProperty("value", obs.num("uv_index")) })
            else -> Backend.json(404, "cod" to 404, "message" to "Internal error")
        }
    }

    /** The region's chart features whose layer passes [layer] and that lie in the sector's one-degree cell (sect_<lat>_<lon>). */
    private fun chartFeatures(data: JsonObject, region: String, sector: String, layer: (String) -> Boolean): JsonArray {
        val cell = Regex("""sect_(-?\d+)_(-?\d+)""").matchEntire(sector) ?: return JsonArray()
        val (cellLat, cellLon) = cell.destructured
        return JsonArray().apply {
            data["ienc"].asJsonObject.getAsJsonArray("features").map { it.asJsonObject }
                .filter { it.str("region") == region && layer(it.str("layer")) }
                .filter { floor(it.num("lat")).toInt() == cellLat.toInt() && floor(it.num("lon")).toInt() == cellLon.toInt() }
                .forEach { f ->
                    add(JsonObject().apply {
                        addProperty("type", "Feature")
                        add("geometry", JsonObject().apply {
                            addProperty("type", "Point")
                            add("coordinates", JsonArray().apply { add(f.num("lon")); add(f.num("lat")) })
                        })
                        add("properties", JsonObject().apply {
                            addProperty("_layer", f.str("layer")); addProperty("name", f.str("name"))
                            f["catnmk"]?.let { add("CATNMK", it) }
                        })
                    })
                }
        }
    }

    private fun collection(features: JsonArray) = JsonObject().apply { addProperty("type", "FeatureCollection"); add("features", features) }
}
