package com.example.riverpilot.data

/**
 * The api defaults to RetrofitClient.api, and callers may pass another RiverPilotApi in its place.
 */
class AppRepository(private val api: RiverPilotApi = RetrofitClient.api) {

    // ── Offline / Cache Keys ──────────────────────────────────────────────────
    private val CACHE_BRIEFING  = "briefing"
    private val CACHE_HISTORY   = "briefing_history"
    private val CACHE_LATEST    = "cached_latest_briefing"

    // ── Typed Results ─────────────────────────────────────────────────────────
    data class DeviceProfileResult(
        val key: String,
        val captainName: String,
        val vesselName: String,
    )

    /**
     * Every field but ok has a default, so a failure can be built from ok and error alone.
     */
    data class FeedbackResult(
        val ok: Boolean,
        val priority: Int = 0,
        val category: String = "",
        val summary: String = "",
        val error: String = "",
    )

    /**
     * Unless set, minLevel is "W", no flush is requested and isCustom is false.
     */
    data class LogConfig(
        val tags: List<String>,
        val minLevel: String = "W",
        val flushRequested: Boolean = false,
        val isCustom: Boolean = false,
    )

}
