package com.example.riverpilot.hydrometeo.data

/**
 * Trenutni vremenski podaci.
 */
data class WeatherInfo(
    val airTemp:    Double  = 0.0,
    val feelsLike:  Double? = null,   // osjećaj (° C)
    val waterTemp:  Double? = null,   // temp. površinske vode (° C)
    val windSpeed:  Double  = 0.0,
    val windDirection: Double = 0.0,  // smjer vjetra (stupnjevi, 0 = N, 90 = E, 180 = S, 270 = W)
    val windGusts:  Double  = 0.0,
    val uvIndex:   Double?  = null,
    val pressure: Double? = null,
    val humidity: Int? = null,
    val visibility: Int? = null,
    val rainMm: Double? = null,
    val cloudCover: Int? = null,
    val condition:  String? = null,   // opis vremena
    val updatedAt:  String? = null,
    val isLoaded:   Boolean = false
)
