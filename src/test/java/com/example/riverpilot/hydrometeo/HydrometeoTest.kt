/*
 * Drives HydrometeoViewModel on the HmsRepository of a fresh AppContainer and reads its state flow
 * until a condition holds, with a limit of 20 seconds. The view model does its fetches in an IO
 * scope owned by the test, which is cancelled after each test so that no work crosses into the
 * next one. Backend records every request path, which the cooldown test counts to tell whether a
 * fetch happened. failingHosts forces the fallback source.
 */
package com.example.riverpilot.hydrometeo

import com.example.riverpilot.data.AppContainer
import com.example.riverpilot.data.Country
import com.example.riverpilot.data.WeatherSource
import com.example.riverpilot.hydrometeo.data.HydrometeoState
import com.example.riverpilot.hydrometeo.ui.HydrometeoViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

/** Weather and river data through HydrometeoViewModel and the HmsRepository AppContainer builds, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HydrometeoTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val vm = HydrometeoViewModel(scope, AppContainer().hmsRepository)

    @Before
    fun startBackend() = Backend.start()

    @After
    fun stop() = scope.cancel()

    /**
     * Blocks the test thread until a state matches; the fetches themselves run in scope.
     */
    private fun await(done: (HydrometeoState) -> Boolean) = runBlocking { withTimeout(20_000) { vm.state.first(done) } }

    /**
     * The ampersand after the latitude makes the match exact: "lat=44.8&" does not match a request
     * for 44.8009.
     */
    private fun riverDataRequests(lat: Double) = Backend.requests.count { "/api/river-data?lat=$lat&" in it }

    @Test
    fun riverDataBecomesTheHydrometeoState() {
        vm.checkAndFetchWeather(44.82, 20.46)
        val state = await { it.riverBridges.isNotEmpty() && it.iencFeatures.isNotEmpty() }
        assertEquals(14.5, state.weather.airTemp, 0.0)
        assertTrue(state.weather.isLoaded)
        assertTrue(state.waterLevelStations.any { it.name == "Beograd" && it.level == 312 })
        assertEquals(listOf("Radovi na mostu"), state.riverAlerts.map { it.title })
        assertEquals(7.4, state.riverClearances.single().clearanceM!!, 0.0)
        assertEquals("DUNAV STAR", state.aisVessels.single().name)
        assertEquals(setOf("port-beograd", "zone-zemun", "lock-djerdap"), state.iencFeatures.map { it.id }.toSet())
    }

    @Test
    fun weatherFallsBackToOpenMeteoWhenTheProxyHasNone() {
        // Open-Meteo with an empty key and Croatia changes both the weather source and the
        // stations offered.
        vm.updateConfig(WeatherSource.OPEN_METEO, "", Country.CROATIA, emptyList())
        vm.checkAndFetchWeather(45.35, 19.0)
        val state = await { it.weather.isLoaded }
        assertEquals(11.6, state.weather.airTemp, 0.0)
        assertEquals(22.0, state.weather.windSpeed, 0.0)
        assertEquals(10.4, state.weather.waterTemp!!, 0.0)
        assertEquals(listOf("Vukovar"), state.waterLevelStations.map { it.name })
    }

    @Test
    fun weatherIsNotFetchedAgainWithinTheCooldownUnlessMoved500m() = runBlocking {
        vm.checkAndFetchWeather(44.80, 20.40)
        await { it.weather.isLoaded }
        assertEquals(1, riverDataRequests(44.80))
        // The same point, and then a move of 0.0009 degrees of latitude (about 100 m), fall inside
        // the cooldown and send nothing; delay gives any such request time to show up.
        vm.checkAndFetchWeather(44.80, 20.40)
        vm.checkAndFetchWeather(44.8009, 20.40)
        delay(500)
        assertEquals(0, riverDataRequests(44.8009))
        assertEquals(1, riverDataRequests(44.80))
        // 0.006 degrees of latitude is about 670 m, more than 500 m, so a new request must follow
        // despite the cooldown.
        vm.checkAndFetchWeather(44.806, 20.40)
        withTimeout(20_000) { while (riverDataRequests(44.806) == 0) delay(50) }
    }

    @Test
    fun riverDataComesFromTheFallbackWhenTheProxyAnswersAnError() {
        // With the proxy failing, clearances must come from the fallback. There is no @After for
        // this list here, so finally empties it even if await times out.
        Backend.failingHosts += "api.dataproxy.example"
        try {
            vm.checkAndFetchWeather(44.82, 20.46)
            assertEquals(7.4, await { it.riverClearances.isNotEmpty() }.riverClearances.single().clearanceM!!, 0.0)
        } finally {
            Backend.failingHosts.clear()
        }
    }
}
