package com.example.riverpilot.data

/**
 * Centralni config svih HTTP/REST endpointa koje aplikacija koristi.
 *
 * Promena porta ili hosta = edit konstanti ovde + rebuild.
 */
object EndpointConfig {

    /**
     * Host of the LAN fallback servers (the ship's local server). The JVM system property
     * "riverpilot.lan.host" replaces it, and also [SESSIONS_LAN_HOST], in every fallback URL;
     * tests and the start command point it at 127.0.0.1.
     */
    val LAN_HOST: String = lanHost("192.168.1.200")
    /** Fallback host of the session analytics server. */
    val SESSIONS_LAN_HOST: String = lanHost("203.0.113.20")

    private fun lanHost(default: String): String = System.getProperty("riverpilot.lan.host") ?: default

    // ─── Help / Chat backend ─────────────────────────────────────
    val HELP_BASE_LOCAL = "https://$LAN_HOST:8083"
    /**
     * Production help host; the local variant above uses HTTPS on a LAN address and port
     * 8083.
     */
    const val HELP_BASE       = "https://www.river-portal.example"
    const val HELP_ASK_PATH   = "/api/help/ask"
    const val HELP_HISTORY_PATH = "/api/help/history"

    // ─── River data backend ──────────────────────────────────────
    const val RIVER_DATA_PATH = "/api/river-data"

    // ─── Recnie Informacije (/api/ri/*) ─────────────────────────
    const val RI_REPORTS_PATH        = "/api/ri/reports"
    const val RI_REPORTS_NEARBY      = "/api/ri/reports/nearby"
    /**
     * Same string as RI_REPORTS_PATH; confirm and list share the base path, so changing one does
     * not move the other.
     */
    const val RI_CONFIRM_PATH        = "/api/ri/reports"
    const val RI_CONFIG_PATH         = "/api/ri/config"
    /**
     * Version endpoint sits under the config path, so moving RI_CONFIG_PATH needs this updated by
     * hand.
     */
    const val RI_CONFIG_VERSION      = "/api/ri/config/version"

    // ─── Backup / sync vaulta ───────────────────────────────────
    const val BACKUP_PUSH_PATH = "/api/rp/backup/push"
    const val BACKUP_PULL_PATH = "/api/rp/backup/pull"

    // ─── License / auth backend ─────────────────────────────────
    const val LICENSE_VALIDATE_PATH   = "/api/rp/validate-key"
    const val FREE_LICENSE_PATH       = "/api/rp/request-free-license"
    const val UPDATE_PROFILE_PATH     = "/api/rp/update-profile"

    // ─── PocketBase (admin / system config) ─────────────────────
    const val POCKETBASE_URL        = "https://www.river-portal.example/pb"
    /**
     * Local PocketBase runs on the same host and port as the local help backend, under /pb.
     */
    val POCKETBASE_URL_LOCAL  = "https://$LAN_HOST:8083/pb"
    const val SYSTEM_CONFIG_PATH    = "/admin-config/system-config"

    // ─── OTA update + landing ───────────────────────────────────
    const val UPDATE_CHECK_URL               = "https://www.river-portal.example/api/version.json"
    val UPDATE_CHECK_URL_LOCAL         = "https://$LAN_HOST:8083/api/version.json"
    // {slug} se zamenjuje imenom build kanala
    const val UPDATE_CHECK_URL_BRANCH        = "https://www.river-portal.example/api/version-{slug}.json"
    /**
     * This is the LAN address, while the _CDN variant below is the public one, unlike
     * the other pairs where the unsuffixed name is public.
     */
    val CHANGELOG_URL                  = "https://$LAN_HOST:8083/changelog.json"
    const val CHANGELOG_URL_CDN              = "https://www.river-portal.example/changelog.json"
    const val LANDING_URL_DEFAULT            = "https://www.river-portal.example/"
    // Build channels endpoint — spisak dostupnih build kanala (CDN i lokalni).
    const val BUILD_CHANNELS_URL       = "https://www.river-portal.example/api/build-channels"
    val BUILD_CHANNELS_URL_LOCAL = "https://$LAN_HOST:8083/api/build-channels"

    // ─── AG System (BMS + Sonar) ────────────────────────────────
    const val BMS_DEFAULT_IP = "192.168.1.151"
    const val BMS_PATH       = "/local_json_stream"
    const val SONAR_DEFAULT_IP = "192.168.1.152"
    const val SONAR_PATH      = "/sensor/dubina_vode"
    /** Kljuc dubine vode u sonar podacima, sa rezervnim kljucem bez prefiksa. */
    const val SONAR_DEPTH_KEY         = "sensor.dubina_vode"
    const val SONAR_DEPTH_KEY_FALLBACK = "dubina_vode"

    /** Default MQTT broker za embedded klijent. */
    const val MQTT_DEFAULT_HOST = "mqtt.broker.example"
    /**
     * Port 1884, not the usual 1883; must match the broker setup.
     */
    const val MQTT_DEFAULT_PORT = 1884
    const val MQTT_DEFAULT_USER = "MQTT_USER_PLACEHOLDER"
    const val MQTT_DEFAULT_PASS = "MQTT_PASSWORD_PLACEHOLDER"
    const val MQTT_DEFAULT_TOPIC = "zorya-core/#"

    /** MQTT-mode BMS senzor prefix. */
    const val MQTT_BMS_PREFIX = "zorya-core"
    const val MQTT_SONAR_PREFIX = "zorya-sonar"
    /**
     * Built from the prefix at compile time, so renaming MQTT_SONAR_PREFIX also changes this
     * subscription.
     */
    const val MQTT_SONAR_TOPIC = "$MQTT_SONAR_PREFIX/#"

    /** Prag plitke vode u metrima. */
    const val SHALLOW_WATER_THRESHOLD_M = 0.8

    // ─── Country config ─────────────────────────────────────────
    const val COUNTRY_DEFAULT = "RS"
}
