package com.example.riverpilot.selfhealing.data

import kotlin.collections.ArrayDeque

/**
 * DeviceLogger — in-memory ring buffer za daljinsko dijagnostiku.
 *
 * Upotreba:
 *   DeviceLogger.e("BmsReconnect", "SSE exception", e)
 *   DeviceLogger.i("BMS", "Reconnect SUCCESS")
 *
 * Bufer je thread-safe i ograničen na MAX_ENTRIES poslednjih logova.
 */
object DeviceLogger {

    private const val MAX_ENTRIES = 2000

    data class LogEntry(
        val ts: Long = System.currentTimeMillis(),
        val tag: String,
        val level: String,   // "D", "I", "W", "E"
        val msg: String
    )

    private val buffer = ArrayDeque<LogEntry>()
    private val lock   = Any()

    // ── Dinamički config — postavlja se kroz applyConfig() ───────────────────
    // STANDARD_TAGS — podrazumevani tagovi kad config ne navede nijedan.
    val STANDARD_TAGS = setOf(
        "BmsReconnect",     // BMS reconnect lifecycle
        "RiverPilotNetwork",// SSE/MQTT/HTTP mrežni problemi
        "RiverPilotBMS"     // BMS JSON parsing greške
    )

    // ── Lista svih poznatih tagova sa opisima ────────────────────────────────
    val ALL_AVAILABLE_TAGS = listOf(
        // ── Core ─────────────────────────────────────────────────────────────
        TagDef("BmsReconnect",     "BMS reconnect lifecycle (screen ON/OFF, retry)"),
        TagDef("RiverPilotNetwork","SSE/MQTT/HTTP mrežni eventi"),
        TagDef("RiverPilotBMS",   "BMS JSON parsing greške"),
        // ── Auxiliary ────────────────────────────────────────────────────────
        TagDef("HelpMic",          "Help asistent ekran (STT, mic lifecycle)"),
        TagDef("MicState",         "MicState machine tranzicije (IDLE→INIT→LISTEN→STOP)"),
        TagDef("VoiceAssistant",   "Glasovni asistent wake word, AI, TTS"),
        TagDef("Navigation",       "GPS, bearing, voyage tracking"),
        TagDef("Sonar",            "Sonar dubina polling/MQTT"),
        TagDef("Battery",          "Baterija SSE/MQTT vrednosti"),
        TagDef("Weather",          "Vreme API pozivi i parsiranje"),
        TagDef("Voyage",           "Dnevnik plovidbe sync i export"),
        TagDef("Sync",             "Cloud sync operacije (PocketBase)"),
        TagDef("License",          "Licenca validacija i onboarding")
    )

    data class TagDef(val id: String, val desc: String)

    // Aktivni tagovi — podrazumevano STANDARD_TAGS, menja ih applyConfig()
    @Volatile private var activeTags: Set<String> = STANDARD_TAGS

    // Minimalni nivo koji se prima — postavlja se zajedno sa activeTags
    @Volatile private var minLevelInt: Int = 2  // D=0, I=1, W=2, E=3

    // Flush flag — postavlja ga applyConfig(), resetuje clearFlushFlag()
    @Volatile var isFlushRequested: Boolean = false
        private set

    // Da li je primenjen prilagođeni config
    @Volatile var isCustomConfig: Boolean = false
        private set

    fun applyConfig(
        tags: List<String>,
        minLevel: String = "W",
        flush: Boolean = false,
        isCustom: Boolean = false
    ) {
        // An empty tag list falls back to STANDARD_TAGS, so an empty config never silences the
        // buffer completely.
        activeTags = if (tags.isEmpty()) STANDARD_TAGS else tags.toSet()
        minLevelInt = levelFromString(minLevel)
        isCustomConfig = isCustom
        // The flag is only ever set here. A config with flush=false leaves a pending request in
        // place until clearFlushFlag() runs.
        if (flush) isFlushRequested = true
        android.util.Log.d("DeviceLogger",
            "Config primenjen: tags=$activeTags minLevel=$minLevel flush=$flush custom=$isCustom")
    }

    fun clearFlushFlag() { isFlushRequested = false }

    /**
     * An unknown level string maps to 3 (E), so an invalid config keeps only errors.
     */
    private fun levelFromString(s: String) = when (s.uppercase()) {
        "D" -> 0
        "I" -> 1
        "W" -> 2
        "E" -> 3
        else -> 3
    }

    fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
        // Logcat always gets the message, and only the in-memory buffer is filtered by tag and
        // level.
        if (shouldLog(tag, 0)) add(tag, "D", msg)
    }

    fun i(tag: String, msg: String) {
        android.util.Log.i(tag, msg)
        if (shouldLog(tag, 1)) add(tag, "I", msg)
    }

    fun w(tag: String, msg: String) {
        android.util.Log.w(tag, msg)
        if (shouldLog(tag, 2)) add(tag, "W", msg)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        if (t != null) android.util.Log.e(tag, msg, t)
        else android.util.Log.e(tag, msg)
        if (shouldLog(tag, 3)) {
            // Only the exception's simple class name and message are stored, without the stack
            // trace. For example, "SSE exception — IOException: timeout".
            val full = if (t != null) "$msg — ${t::class.java.simpleName}: ${t.message}" else msg
            add(tag, "E", full)
        }
    }

    /**
     * Tag matching is exact and case-sensitive, so a tag missing from activeTags is never
     * buffered, whatever its level.
     */
    private fun shouldLog(tag: String, level: Int): Boolean =
        tag in activeTags && level >= minLevelInt

    private fun add(tag: String, level: String, msg: String) {
        synchronized(lock) {
            // Once the buffer is full, the oldest entry is dropped before the new one is added, so
            // it never holds more than MAX_ENTRIES entries and keeps only the most recent ones.
            if (buffer.size >= MAX_ENTRIES) buffer.removeFirst()
            buffer.addLast(LogEntry(tag = tag, level = level, msg = msg))
        }
    }

    /** Vrati kopiju bufera. */
    fun snapshot(): List<LogEntry> = synchronized(lock) { buffer.toList() }

    /** Isprazni bafer. */
    fun clear() = synchronized(lock) { buffer.clear() }

    fun size(): Int = synchronized(lock) { buffer.size }

    /** Serijalizuje logovi u JSON string za upload. */
    fun toJson(): String {
        // This serializes a copy, so add() can run meanwhile without blocking the loop or changing
        // it while it is being iterated.
        val entries = snapshot()
        val sb = StringBuilder("[")
        entries.forEachIndexed { i, e ->
            if (i > 0) sb.append(",\n")
            sb.append("{\"ts\":${e.ts},\"tag\":\"${esc(e.tag)}\",\"level\":\"${e.level}\",\"msg\":${jsonStr(e.msg)}}")
        }
        sb.append("]")
        return sb.toString()
    }

    /**
     * Only backslash and quote are escaped here, so a tag must not contain control characters.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun jsonStr(s: String): String {
        // The backslash is escaped first. Otherwise the backslashes added for quotes would be
        // doubled again. A \r is removed and a tab becomes two spaces.
        val escaped = s
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "")
            .replace("\t", "  ")
        return "\"$escaped\""
    }
}
