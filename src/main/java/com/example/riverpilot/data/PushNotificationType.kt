/*
 * Pairs each push notification type with the string id used to look it up and a notification
 * channel id. Several types share a channel, such as WEATHER_ALERT and STORM_WARNING on
 * riverpilot_weather. fromId turns an incoming id string back into a type.
 */
package com.example.riverpilot.data

/**
 * Zentrale Liste aller Push-Benachrichtigungstypen.
 */
enum class PushNotificationType(val id: String, val channelId: String) {
    // ── System ────────────────────────────────────────────────────────────────
    MODULE_CHANGE("module_change", "riverpilot_license"),
    APP_UPDATE("app_update", "riverpilot_updates"),
    WEATHER_ALERT("weather_alert", "riverpilot_weather"),
    STORM_WARNING("storm_warning", "riverpilot_weather"),
    FLUSH_LOGS("flush_logs", "riverpilot_main"),
    REFRESH_CONFIG("refresh_config", "riverpilot_main"),

    // ── Messenger ─────────────────────────────────────────────────────────────
    CONTACT_REQUEST("contact_request", "riverpilot_messenger"),
    CONTACT_ACCEPTED("contact_accepted", "riverpilot_messenger"),
    GROUP_INVITE("group_invite", "riverpilot_messenger"),
    /**
     * Lookup goes by id, not by constant name: this type matches only group_join_request.
     */
    GROUP_JOIN_REQ("group_join_request", "riverpilot_messenger"),
    GROUP_ACCEPTED("group_accepted", "riverpilot_messenger"),
    GROUP_KICKED("group_kicked", "riverpilot_messenger"),
    NEW_MESSAGE("new_message", "riverpilot_messenger"),

    // ── Warnung ───────────────────────────────────────────────────────────────
    NEW_WARNING("new_warning", "riverpilot_warning"),

    // ── Einstellung / Catch-all ────────────────────────────────────────────────
    RIVER_INFO_ALERT("river_info_alert", "riverpilot_warning"),
    SETTINGS_PUSH("settings_push", "riverpilot_main"),

    GENERAL("general", "riverpilot_main");

    /**
     * fromId uses an exact, case-sensitive comparison over entries in declaration order, so
     * new_message resolves to NEW_MESSAGE but the string NEW_MESSAGE does not.
     */
    companion object {
        // Unbekannte IDs fallen auf GENERAL zurück
        fun fromId(id: String): PushNotificationType =
            entries.firstOrNull { it.id == id } ?: GENERAL
    }
}
