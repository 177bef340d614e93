/*
 * Holds one weather service entry read by Gson from snake_case JSON keys, with every field
 * defaulted; toWeatherSource turns its provider string into a WeatherSource.
 */
package com.example.riverpilot.data

import com.google.gson.annotations.SerializedName

data class MeteoServiceConfig(
    @SerializedName("id")          val id:          String  = "",
    @SerializedName("name")        val name:        String  = "",
    @SerializedName("provider")    val provider:    String  = "open_meteo",  // "open_meteo" | "owm"
    @SerializedName("api_key")     val apiKey:      String  = "",
    @SerializedName("active")      val active:      Boolean = true,
    @SerializedName("description") val description: String  = "",
    @SerializedName("forecast_url") val forecastUrl: String  = "",
    @SerializedName("marine_url")   val marineUrl:   String  = ""
) {
    /**
     * Any provider other than exactly "owm", including blank, yields OPEN_METEO.
     */
    fun toWeatherSource(): WeatherSource =
        if (provider == "owm") WeatherSource.OPEN_WEATHER else WeatherSource.OPEN_METEO
}
