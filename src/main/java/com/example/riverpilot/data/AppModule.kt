/*
 * Enumerates the app's modules, each with a string id and an offline flag. Only BASIC and
 * ROUTE_PLANNING are marked as offline-capable.
 */
package com.example.riverpilot.data

enum class AppModule(val id: String, val offlineCapable: Boolean) {
    BASIC("basic", true),
    ROUTE_PLANNING("route_planning", true),
    FIRST_MATE("first_mate", false),
    METEO("meteo", false),
    BATTERY_ESP("battery_esp", false),
    BATTERY_FACTORY("battery_factory", false),
    SONAR_ESP("sonar_esp", false),
    SONAR_FACTORY("sonar_factory", false),
    GPS_ESP("gps_esp", false),
    CLOUD_BACKUP("cloud_backup", false),
    VOICE_ASSISTANT("voice_assistant", false),
    MESSENGER("messenger", false),
    RIVER_INFO("river_info", false),

    ;

    companion object {
        /**
         * The aliases "battery", "sonar" and "crowdsourcing" are checked before the id match, and
         * an unknown id gives null. For example, "meteo" gives METEO.
         */
        fun fromId(id: String): AppModule? = when (id) {
            "battery" -> BATTERY_ESP
            "sonar" -> SONAR_ESP
            "crowdsourcing" -> RIVER_INFO
            else -> entries.find { it.id == id }
        }
    }
}
