/*
 * Copies a fetched system configuration into the given DataStore MutablePreferences. Most text
 * values are written only when they are non-blank, so an empty field from the server leaves the
 * stored value as it is. The meteo settings, the raw config, its cache timestamp and the voice
 * prompt version are always overwritten. Country, map zoom and landing URL each have their own
 * guard.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the values of a fetched system config into [prefs]; blank values keep the stored ones. */
internal suspend fun writeFetchedSystemConfig(
    prefs: MutablePreferences,
    repository: AppRepository,
    geminiKey: String,
    owmKey: String,
    mqttHost: String, mqttPort: String, mqttUser: String, mqttPass: String,
    mqttTopic: String, mqttSonar: String, sonarIp: String, updateInterval: String,
    activeMeteo: String, meteoServicesJson: String, raw: String,
    country: String,
    voicePrompt: String, voicePromptVer: Int, voiceModel: String,
    defaultMapZoom: Double, landingUrl: String,
) {

    // isNotBlank also skips values made only of whitespace, so "  " keeps the stored key.
    if (geminiKey.isNotBlank())
        prefs[repository.GEMINI_API_KEY_KEY]    = geminiKey
    if (owmKey.isNotBlank())
        prefs[repository.OWM_API_KEY_KEY]       = owmKey
    if (mqttHost.isNotBlank())
        prefs[repository.MQTT_HOST_KEY]         = mqttHost
    if (mqttPort.isNotBlank())
        prefs[repository.MQTT_PORT_KEY]         = mqttPort
    if (mqttUser.isNotBlank())
        prefs[repository.MQTT_USER_KEY]         = mqttUser
    if (mqttPass.isNotBlank())
        prefs[repository.MQTT_PASS_KEY]         = mqttPass
    if (mqttTopic.isNotBlank())
        prefs[repository.MQTT_TOPIC_KEY]        = mqttTopic
    if (mqttSonar.isNotBlank())
        prefs[repository.MQTT_SONAR_TOPIC_KEY]  = mqttSonar
    if (sonarIp.isNotBlank())
        prefs[repository.SONAR_IP_KEY]          = sonarIp
    if (updateInterval.isNotBlank())
        prefs[repository.UPDATE_CHECK_INTERVAL_KEY] = updateInterval

    // Meteo service config — always apply
    prefs[repository.ACTIVE_METEO_SERVICE_KEY]  = activeMeteo
    // Blank values are written here too, so an empty meteo list replaces whatever was stored.
    prefs[repository.METEO_SERVICES_JSON_KEY]   = meteoServicesJson

    prefs[repository.SYSTEM_CONFIG_JSON_KEY]      = raw
    // The cache timestamp is the wall-clock milliseconds of this write, stored next to the raw
    // config text.
    prefs[repository.SYSTEM_CONFIG_CACHED_AT_KEY] = System.currentTimeMillis()

    // Apply country only if user has not manually set it
    if (country.isNotBlank() && prefs[repository.COUNTRY_USER_SELECTED_KEY] != true)
        // A missing flag reads as null, which is not true, so the country is applied until the
        // user-selected flag is set to true.
        prefs[repository.COUNTRY_CODE_KEY] = country

    // Voice assistant config
    if (voicePrompt.isNotBlank())
        prefs[repository.VOICE_ASSISTANT_PROMPT_KEY] = voicePrompt
    // The version is written even when the prompt is blank, so a version of 0 still overwrites the
    // stored one.
    prefs[repository.VOICE_ASSISTANT_PROMPT_VERSION_KEY] = voicePromptVer
    if (voiceModel.isNotBlank())
        prefs[repository.VOICE_ASSISTANT_MODEL_KEY] = voiceModel

    // Remote map defaults — only apply if positive
    if (defaultMapZoom > 0.0)
        // Zoom is stored as Double.toString text, so 14.0 becomes "14.0"; 0 or a negative value
        // leaves the stored zoom in place.
        prefs[repository.DEFAULT_MAP_ZOOM_KEY] = defaultMapZoom.toString()

    // Landing page override
    if (landingUrl.isNotBlank())
        // Unlike the other values, the URL is trimmed, so " x " is stored as "x".
        prefs[repository.LANDING_URL_KEY] = landingUrl.trim()

}
