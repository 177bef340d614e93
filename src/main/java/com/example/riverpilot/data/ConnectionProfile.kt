/*
 * Enumerates ESP connection options with display text, icon, preset IP and whether an ESP is
 * needed.
 */
package com.example.riverpilot.data

enum class ConnectionProfile(
    val label: String,
    val icon: String,
    val espIp: String,
    val desc: String,
    val needsEsp: Boolean
) {
    ESP_AP("ESP AP", "📡", "192.168.4.1", "0 podataka · telefon ostaje na 5G", true),
    LOCAL_WIFI("Lokalno (WiFi)", "🌐", "", "Ruter / kuća / garaža · ručni IP", true),
    MQTT_REMOTE("MQTT daljinski", "☁", "", "Bilo gde van broda · ESP troši 4G", true),
    NO_ESP("Bez ESP-a", "📱", "", "Samo telefonski GPS", false);
    /**
     * Names that match no entry fall back to NO_ESP.
     */
    companion object { fun fromName(name: String) = entries.find { it.name == name } ?: NO_ESP }
}
