package com.example.riverpilot.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.riverpilot.messenger.data.CommsRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppRepository(private val context: Context) {
    private val gson = Gson()

    val commsRepository: CommsRepository = CommsRepository(context)

    // Voice Commands
    private val VOICE_ASSISTANT_ENABLED = booleanPreferencesKey("voice_asst_enabled")
    private val VOICE_WAKE_WORD_KEY     = stringPreferencesKey   ("voice_wake_word")
    private val VOICE_GREETING_KEY      = stringPreferencesKey   ("voice_greeting")
    private val VOICE_OFFICER_NAME_KEY  = stringPreferencesKey   ("voice_officer_name")
    // Claude API key
    private val CLAUDE_API_KEY_KEY      = stringPreferencesKey   ("claude_api_key")
    private val SESSIONS_KEY            = stringPreferencesKey   ("water_sessions")

    /**
     * The assistant stays off until it is explicitly turned on.
     */
    val voiceAssistantEnabledFlow: Flow<Boolean> = context.dataStore.data.map { it[VOICE_ASSISTANT_ENABLED] ?: false }
    val voiceWakeWordFlow:         Flow<String>  = context.dataStore.data.map { it[VOICE_WAKE_WORD_KEY]     ?: "hey captain" }
    val voiceGreetingFlow:         Flow<String>  = context.dataStore.data.map { it[VOICE_GREETING_KEY]      ?: "" }
    val voiceOfficerNameFlow:      Flow<String>  = context.dataStore.data.map { it[VOICE_OFFICER_NAME_KEY]  ?: "First Mate" }
    /**
     * An empty string means no key has been saved.
     */
    val claudeApiKeyFlow:          Flow<String>  = context.dataStore.data.map { it[CLAUDE_API_KEY_KEY]      ?: "" }

    suspend fun saveVoiceAssistantEnabled(v: Boolean) = context.dataStore.edit { it[VOICE_ASSISTANT_ENABLED] = v }
    suspend fun saveVoiceWakeWord(v: String)          = context.dataStore.edit { it[VOICE_WAKE_WORD_KEY]     = v }
    suspend fun saveVoiceGreeting(v: String)          = context.dataStore.edit { it[VOICE_GREETING_KEY]      = v }
    suspend fun saveVoiceOfficerName(v: String)       = context.dataStore.edit { it[VOICE_OFFICER_NAME_KEY]  = v }
    suspend fun saveClaudeApiKey(v: String)           = context.dataStore.edit { it[CLAUDE_API_KEY_KEY]      = v }

    // ── Voice Telemetry Report ────────────────────────────────────────────────
    private object VR {
        val ENABLED              = booleanPreferencesKey("voice_rpt_enabled")
        val INTERVAL             = intPreferencesKey    ("voice_rpt_interval")       // minutes
        val INCLUDE_BATTERY      = booleanPreferencesKey("voice_rpt_battery")
        val INCLUDE_SPEED        = booleanPreferencesKey("voice_rpt_speed")
        val INCLUDE_DEPTH        = booleanPreferencesKey("voice_rpt_depth")
        val INCLUDE_BARO         = booleanPreferencesKey("voice_rpt_baro")
        val INCLUDE_CHARGING     = booleanPreferencesKey("voice_rpt_charging")
    }

    /**
     * Defaults apply key by key, so an unset interval reads as 15 minutes and each unset include
     * flag reads as true, even after other fields were saved.
     */
    val voiceReportConfigFlow: Flow<VoiceReportConfig> = context.dataStore.data.map { p ->
        VoiceReportConfig(
            enabled         = p[VR.ENABLED]         ?: false,
            intervalMinutes = p[VR.INTERVAL]        ?: 15,
            includeBattery  = p[VR.INCLUDE_BATTERY] ?: true,
            includeSpeed    = p[VR.INCLUDE_SPEED]   ?: true,
            includeDepth    = p[VR.INCLUDE_DEPTH]   ?: true,
            includeBaro     = p[VR.INCLUDE_BARO]    ?: true,
            includeCharging = p[VR.INCLUDE_CHARGING]?: true,
        )
    }

    suspend fun saveVoiceReportConfig(cfg: VoiceReportConfig) = context.dataStore.edit { p ->
        p[VR.ENABLED]         = cfg.enabled
        p[VR.INTERVAL]        = cfg.intervalMinutes
        p[VR.INCLUDE_BATTERY] = cfg.includeBattery
        p[VR.INCLUDE_SPEED]   = cfg.includeSpeed
        p[VR.INCLUDE_DEPTH]   = cfg.includeDepth
        p[VR.INCLUDE_BARO]    = cfg.includeBaro
        p[VR.INCLUDE_CHARGING]= cfg.includeCharging
    }

    /**
     * The whole session list lives as one JSON string under a single key, so every read parses it
     * all and every write rewrites it all.
     */
    val allSessions: Flow<List<WaterSession>> = context.dataStore.data.map { prefs ->
        val json = prefs[SESSIONS_KEY] ?: "[]"
        val type = object : TypeToken<MutableList<WaterSession>>() {}.type
        gson.fromJson<MutableList<WaterSession>>(json, type)
    }

    /** Upsert by id: removes any existing entry with the same id, then adds. */
    suspend fun saveSession(id: Long, session: WaterSession): Long {
        // Reading, changing and writing inside one edit block keeps a concurrent save from
        // overwriting this one with a stale list.
        context.dataStore.edit { prefs ->
            val json = prefs[SESSIONS_KEY] ?: "[]"
            val type = object : TypeToken<MutableList<WaterSession>>() {}.type
            val list: MutableList<WaterSession> = gson.fromJson(json, type)
            // Removing every entry with this id before adding keeps ids unique even if duplicates
            // were already stored, so a repeat save replaces the session rather than piling up
            // copies.
            list.removeAll { it.sessionId == id }
            // The entry goes to the front with the given id forced onto it, so the newest save is
            // listed first whatever id the session carried.
            list.add(0, session.copy(sessionId = id))
            prefs[SESSIONS_KEY] = gson.toJson(list)
        }
        return id
    }

    suspend fun insertSession(session: WaterSession): Long {
        context.dataStore.edit { prefs ->
            val json = prefs[SESSIONS_KEY] ?: "[]"
            val type = object : TypeToken<List<WaterSession>>() {}.type
            // Unlike saveSession, this appends at the end and never checks for an existing id, so
            // inserting a session whose id is already stored leaves two entries with that id.
            val list = gson.fromJson<List<WaterSession>>(json, type).toMutableList()
            list.add(session)
            prefs[SESSIONS_KEY] = gson.toJson(list)
        }
        // The returned id is the one the caller put in the session; nothing here assigns a new
        // one.
        return session.sessionId
    }
}
