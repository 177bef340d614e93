package com.example.riverpilot.data

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Cached license data.
 */
data class LicenseInfo(
    val licenseId: String,
    val key: String,
    val userName: String,
    val modules: List<AppModule>,           // BASIC is always granted by hasModule
    val excludedModules: List<AppModule> = emptyList(),
    val expiresAt: String?,                 // null = lifetime
    val cachedAt: Long,
    // Cohort tag; "beta_founder" marks a founder license (see isFounder).
    val cohort: String? = null,
    // Founder sequence number, if any.
    val founderSeq: Int? = null,
    // Peek widget elements, defaulting to sog, avg_speed and distance.
    val peekElements: List<String> = listOf("sog", "avg_speed", "distance"),
) {
    val status: LicenseStatus get() {
        // Null or blank expiry means a lifetime license.
        if (expiresAt.isNullOrBlank()) return LicenseStatus.ACTIVE
        // Parsed in the device's default time zone. An unparseable date leaves the license ACTIVE.
        val expiry = runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expiresAt)
        }.getOrNull()
        return if (expiry != null && expiry.time < System.currentTimeMillis())
            LicenseStatus.EXPIRED else LicenseStatus.ACTIVE
    }

    fun isFounder(): Boolean = cohort == "beta_founder"

    fun hasModule(module: AppModule): Boolean {
        // An exclusion overrides everything, BASIC included.
        return (module == AppModule.BASIC || module in modules) && module !in excludedModules
    }

    fun hasBattery(): Boolean = hasModule(AppModule.BATTERY_ESP) || hasModule(AppModule.BATTERY_FACTORY)
    fun hasSonar(): Boolean = hasModule(AppModule.SONAR_ESP) || hasModule(AppModule.SONAR_FACTORY)

    /**
     * 24 h is 86,400,000 ms. A cachedAt in the future also counts as valid.
     */
    fun isCacheValid(): Boolean =
        System.currentTimeMillis() - cachedAt < 24 * 60 * 60 * 1000L
}
