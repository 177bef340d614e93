/*
 * Keeps a StateFlow of hydrometeo state and refreshes it from position updates. A check takes the
 * weather mutex to decide, from elapsed time and distance moved, whether a fetch may run. A fetch
 * first asks the repository for river data and copies it into state, may schedule a delayed
 * infrastructure retry, and starts a separate IENC fetch. Only when that data carries no weather
 * does it call the weather APIs directly. Settings from updateConfig are read on the next fetch;
 * the throttle fields, retry counter and retry job are shared between checks and retries.
 */
package com.example.riverpilot.hydrometeo.ui

import android.util.Log
import com.example.riverpilot.data.Country
import com.example.riverpilot.data.MeteoServiceConfig
import com.example.riverpilot.data.WeatherSource
import com.example.riverpilot.hydrometeo.data.HmsRepository
import com.example.riverpilot.hydrometeo.data.HydrometeoState
import com.example.riverpilot.hydrometeo.data.WeatherInfo
import com.example.riverpilot.selfhealing.data.CrashHandler
import com.example.riverpilot.selfhealing.data.DeviceLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Ten minutes; once this has passed, a check at the same place may fetch again.
 */
private const val WEATHER_COOLDOWN_MS     = 600_000L
/**
 * Moving at least this many metres skips the cooldown and also resets the infra retry counter.
 */
private const val WEATHER_DIST_THRESH_M   = 500.0
/**
 * Wait of 35 s before a fetch that returned no bridges or clearances is repeated.
 */
private const val INFRA_RETRY_DELAY_MS = 35_000L
/** Maksimalan broj ponovnih pokušaja. */
private const val INFRA_RETRY_MAX = 3

/**
 * ViewModel za hidrometeo podatke: vreme, vodostaji, upozorenja.
 */
class HydrometeoViewModel(
    private val scope: CoroutineScope,
    private val hmsRepo: HmsRepository
) {
    /**
     * Every write goes through update, so the proxy, IENC and fallback coroutines each merge a
     * copy into the latest state.
     */
    private val _state = MutableStateFlow(HydrometeoState())
    val state: StateFlow<HydrometeoState> = _state.asStateFlow()

    // ── Konfiguracija ─────────────────────────────────────────────────────────────
    private var weatherSource = WeatherSource.OPEN_METEO
    /**
     * A blank key turns off every OpenWeatherMap path: OPEN_WEATHER then uses Open-Meteo, and no
     * UV or wind overlay is applied.
     */
    private var owmApiKey = ""
    private var country   = Country.SERBIA
    /**
     * Only the entry whose provider is "open_meteo" is read, for its forecast and marine URLs.
     */
    private var meteoServices: List<MeteoServiceConfig> = emptyList()

    // ── Weather throttle state ─────────────────────────────────────────────────────
    private var lastWeatherFetchMs = 0L
    /**
     * Starts at 0,0, but the first check still fetches because lastWeatherFetchMs is 0.
     */
    private var lastWeatherLat     = 0.0
    private var lastWeatherLon     = 0.0
    private var weatherJob: Job?   = null
    private var infraRetryJob: Job? = null
    /**
     * Counts retries that have run; it is capped by INFRA_RETRY_MAX and cleared by movement or by
     * non-empty infrastructure data.
     */
    private var infraRetryCount = 0
    /**
     * Guards the throttle fields so that overlapping checks cannot both decide to fetch for the
     * same window.
     */
    private val weatherMutex = Mutex()

    /**
     * Only stores the values; no fetch is started, so they apply from the next passing check.
     */
    fun updateConfig(
        weatherSource: WeatherSource,
        owmApiKey:     String,
        country:       Country,
        meteoServices: List<MeteoServiceConfig>
    ) {
        this.weatherSource = weatherSource
        this.owmApiKey     = owmApiKey
        this.country       = country
        this.meteoServices = meteoServices
    }

    /**
     * Zeroing the timestamp lets the next check fetch regardless of time or distance; the reset
     * runs in its own coroutine, not before this call returns.
     */
    fun resetWeatherThrottle() {
        scope.launch { weatherMutex.withLock { lastWeatherFetchMs = 0L } }
    }

    /**
     * Only the water temperature changes; a later weather update replaces the whole WeatherInfo,
     * including this value.
     */
    fun updateWaterTemp(waterTemp: Double) {
        _state.update { it.copy(weather = it.weather.copy(waterTemp = waterTemp)) }
    }

    fun applyWeather(weather: WeatherInfo) {
        _state.update { it.copy(weather = weather) }
    }

    // ── Vremenski fetch sa throttlingom i retry logikom ───────────────────────────

    fun checkAndFetchWeather(lat: Double, lon: Double) {
        scope.launch { checkAndFetchWeatherSuspend(lat, lon) }
    }

    /**
     * Example: last fetch 4 min ago and 300 m moved gives no fetch; 600 m moved gives a fetch and
     * a zero retry count.
     */
    private suspend fun checkAndFetchWeatherSuspend(lat: Double, lon: Double) {
        val shouldFetch = weatherMutex.withLock {
            val now     = System.currentTimeMillis()
            val elapsed = now - lastWeatherFetchMs
            // Converts kilometres to metres; on the very first check the distance from 0,0 is
            // large, so the counter is reset too.
            val movedM  = haversineKm(lastWeatherLat, lastWeatherLon, lat, lon) * 1_000
            if (movedM >= WEATHER_DIST_THRESH_M) infraRetryCount = 0  // krećemo se → reset retry brojača
            if (lastWeatherFetchMs == 0L || elapsed >= WEATHER_COOLDOWN_MS || movedM >= WEATHER_DIST_THRESH_M) {
                lastWeatherLat     = lat
                lastWeatherLon     = lon
                lastWeatherFetchMs = now
                true
            } else false
        }
        if (!shouldFetch) return

        Log.d("RiverPilotNetwork", "Weather refresh → ($lat, $lon) zemlja=${country.code}")

        // Primarni izvor: River backend
        val proxyData = hmsRepo.fetchRiverData(lat, lon, countryCode = country.code)
        // Lists and meta are replaced wholesale; weather keeps its previous value when the proxy
        // sent none.
        if (proxyData != null) {
            _state.update { prev -> prev.copy(
                weather              = proxyData.weather ?: prev.weather,
                riverAlerts          = proxyData.alerts,
                waterLevelStations   = proxyData.waterLevelStations,
                riverBridges         = proxyData.bridges,
                riverClearances      = proxyData.clearances,
                aisVessels           = proxyData.vessels,
                riverDataMeta        = proxyData.meta,
            )}
            DeviceLogger.w("RiverPilotNetwork",
                "INFRA rx (%.5f,%.5f %s): vreme=%b, %d stanica, %d upoz, %d mostova, %d klirensa, %d brodova".format(
                    lat, lon, country.code,
                    proxyData.weather != null,
                    proxyData.waterLevelStations.size, proxyData.alerts.size,
                    proxyData.bridges.size, proxyData.clearances.size, proxyData.vessels.size
                ))
            // Ako su mostovi+klirens prazni, zakaži retry (najviše 3 puta)
            // umesto da se elementi ne prikažu sve dok korisnik ne promeni lokaciju.
            val infraEmpty = proxyData.bridges.isEmpty() && proxyData.clearances.isEmpty()
            // Empty infrastructure schedules a retry only below three attempts; non-empty data
            // clears the count and drops any pending retry.
            if (infraEmpty && infraRetryCount < INFRA_RETRY_MAX) {
                scheduleInfraRetry(lat, lon)
            } else if (!infraEmpty) {
                infraRetryCount = 0
                infraRetryJob?.cancel()
            }

            // IENC: async fetch, stiže posle vodostaja
            scope.launch {
                // Runs without blocking the weather path; an empty result leaves the previous
                // features in place.
                val features = hmsRepo.fetchIencFeatures(lat, lon, country.code)
                if (features.isNotEmpty()) {
                    _state.update { prev -> prev.copy(iencFeatures = features) }
                    Log.d("RiverPilotNetwork", "IENC: ${features.size} objekata")
                }
            }
            // Ako je weather stigao, gotovo; inače nastavljamo na fallback ispod.
            if (proxyData.weather != null) return
        }
        // Reached when the proxy returned nothing or returned no weather.
        Log.w("RiverPilotNetwork", "River proxy bez vremena — fallback na direktne meteo API-je")

        // Fallback: direktni pozivi ka meteo API-ima (Open-Meteo, OpenWeatherMap)
        val owmKey         = owmApiKey
        val openMeteoSvc   = meteoServices.find { it.provider == "open_meteo" }
        // A missing or blank configured URL falls back to the public Open-Meteo endpoint; the same
        // applies to the marine URL.
        val effectiveUrl   = openMeteoSvc?.forecastUrl?.ifBlank { null } ?: "https://api.open-meteo.com/v1/forecast"
        val effectiveMarine = openMeteoSvc?.marineUrl?.ifBlank { null } ?: "https://marine-api.open-meteo.com/v1/marine"
        val newWeather = when (weatherSource) {
            WeatherSource.OPEN_METEO -> {
                val base = hmsRepo.fetchWeather(lat, lon, effectiveUrl, effectiveMarine)
                // With a key, the Open-Meteo result gets its UV index from OpenWeatherMap when
                // that call succeeds.
                if (owmKey.isNotBlank() && base != null) {
                    val owmUv = hmsRepo.fetchUvOwm(lat, lon, owmKey)
                    if (owmUv != null) base.copy(uvIndex = owmUv) else base
                } else base
            }
            WeatherSource.OPEN_WEATHER -> {
                if (owmKey.isBlank()) {
                    Log.w("RiverPilotNetwork", "OWM API key nije podešen — Open-Meteo fallback")
                    hmsRepo.fetchWeather(lat, lon, effectiveUrl, effectiveMarine)
                } else {
                    hmsRepo.fetchWeatherOwm(lat, lon, owmKey, effectiveMarine)
                }
            }
        }
        // For OPEN_METEO with a key, a full OpenWeatherMap call then overrides wind speed,
        // direction, gusts and UV. So temperature comes from Open-Meteo, while wind comes from
        // OpenWeatherMap whenever that call returns.
        val finalWeather = if (newWeather != null && owmKey.isNotBlank() &&
            weatherSource == WeatherSource.OPEN_METEO) {
            val owmWeather = hmsRepo.fetchWeatherOwm(lat, lon, owmKey, effectiveMarine)
            if (owmWeather != null) newWeather.copy(
                windSpeed     = owmWeather.windSpeed,
                windDirection = owmWeather.windDirection,
                windGusts     = owmWeather.windGusts,
                uvIndex       = owmWeather.uvIndex,
            ) else newWeather
        } else newWeather
        if (finalWeather != null) {
            _state.update { it.copy(weather = finalWeather) }
            Log.d("RiverPilotNetwork",
                "Weather fallback OK: ${finalWeather.airTemp}°C wind ${finalWeather.windSpeed} km/h")
        } else {
            // State is left untouched, so the last weather stays on screen.
            Log.w("RiverPilotNetwork", "Weather fetch failed — prikazujem poslednje keširane podatke")
            CrashHandler.logWarning("fetchWeather",
                "Svi weather izvori pali — proxy i Open-Meteo nedostupni")
        }
    }

    // ── Infra retry (cold-start fix) ──────────────────────────────────────────────
    // Jednokratni retry 35 s nakon fetch-a koji nije doneo mostove/klirens.
    private fun scheduleInfraRetry(lat: Double, lon: Double) {
        // Only one retry waits at a time; further requests while it is pending are ignored.
        if (infraRetryJob?.isActive == true) return
        infraRetryJob = scope.launch {
            delay(INFRA_RETRY_DELAY_MS)
            // Counted when the retry actually runs, after the delay.
            infraRetryCount++
            weatherMutex.withLock { lastWeatherFetchMs = 0L }  // pusti sledeći fetch kroz throttle
            DeviceLogger.w("RiverPilotNetwork",
                "Infra cold-start retry #$infraRetryCount → ($lat, $lon)")
            // Cleared before refetching so that this fetch's own scheduleInfraRetry is not blocked
            // by this still-active job.
            infraRetryJob = null
            checkAndFetchWeatherSuspend(lat, lon)
        }
    }

    // ── Haversine distance ────────────────────────────────────────────────────────

    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in kilometres.
        val R    = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // a is the haversine of the central angle; 0.01° of latitude gives about 1.745e-4 rad, or
        // about 1.11 km.
        val a    = sin(dLat / 2) * sin(dLat / 2) +
                   cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                   sin(dLon / 2) * sin(dLon / 2)
        return R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    // ── Lifecycle cleanup ─────────────────────────────────────────────────────────

    fun destroy() {
        // Cancels only the retry and weather jobs; the injected scope itself stays alive.
        weatherJob?.cancel()
        infraRetryJob?.cancel()
    }
}
