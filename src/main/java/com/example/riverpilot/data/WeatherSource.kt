/*
 * Two selectable weather data providers, each with a display label.
 */
package com.example.riverpilot.data

enum class WeatherSource(val label: String) {
    OPEN_METEO("Open-Meteo (Free)"), OPEN_WEATHER("OpenWeatherMap")
}
