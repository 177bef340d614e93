package com.example.riverpilot.data

import com.example.riverpilot.messenger.data.ChatMessage
import com.example.riverpilot.messenger.data.CommsRepository
import com.example.riverpilot.messenger.data.ContactInfo
import com.example.riverpilot.messenger.data.GroupInfo
import com.example.riverpilot.messenger.data.MessengerPending
import com.example.riverpilot.messenger.data.PresenceInfo
import com.example.riverpilot.messenger.data.SearchResult
import com.example.riverpilot.messenger.data.UnreadCounts
import com.example.riverpilot.navigation.data.VoyageLog
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Excerpt of AppRepository: this part forwards messenger, contact and group calls to the
// comms repository and holds the device log, feedback and voyage analytics uploads.
// Used here, declared in other parts:
//   data class FeedbackResult(success, priority, category, summary, error; all but success have defaults)
//   data class LogConfig
class AppRepository(
    private val gson: Gson,
    private val apiClient: OkHttpClient,
    private val commsRepository: CommsRepository
) {

    // Builds the records list URL for a collection, with extra query parameters.
    private fun pbListUrl(base: String, collection: String, extraParams: Map<String, String>): String {
        // toHttpUrl() throws IllegalArgumentException if base does not form a valid http or https
        // URL. The collection name goes into the path unencoded.
        val builder = "$base/api/collections/$collection/records".toHttpUrl().newBuilder()
        for ((key, value) in extraParams) {
            // addQueryParameter percent-encodes key and value, so callers pass raw strings. Map
            // order decides parameter order.
            builder.addQueryParameter(key, value)
        }
        return builder.build().toString()
    }

    /**
     * The methods from here through markAllReadGroup forward to commsRepository unchanged. Errors,
     * threading and caching all follow that class.
     */
    suspend fun searchCaptain(captainName: String, vesselName: String, registration: String, myKey: String): SearchResult =
        commsRepository.searchCaptain(captainName, vesselName, registration, myKey)

    suspend fun getContacts(myKey: String): List<ContactInfo> = commsRepository.getContacts(myKey)

    suspend fun sendContactRequest(myKey: String, recipientKey: String): Boolean =
        commsRepository.sendContactRequest(myKey, recipientKey)

    suspend fun respondContact(myKey: String, contactId: String, accept: Boolean): Boolean =
        commsRepository.respondContact(myKey, contactId, accept)

    suspend fun getDirectMessages(myKey: String, otherKey: String): List<ChatMessage> =
        commsRepository.getDirectMessages(myKey, otherKey)

    /**
     * lat and lon default to 0.0 when no position is given. Callers cannot tell that apart from a
     * real 0,0 fix.
     */
    suspend fun sendDirectMessage(myKey: String, toKey: String, text: String, category: String, lat: Double = 0.0, lon: Double = 0.0): Boolean =
        commsRepository.sendDirectMessage(myKey, toKey, text, category, lat, lon)

    suspend fun updatePresence(myKey: String, lat: Double, lon: Double) =
        commsRepository.updatePresence(myKey, lat, lon)

    suspend fun getPresence(key: String): PresenceInfo? = commsRepository.getPresence(key)

    suspend fun getGroups(myKey: String, mode: String = "public"): List<GroupInfo> =
        commsRepository.getGroups(myKey, mode)

    suspend fun createGroup(myKey: String, name: String, description: String, joinPolicy: String): GroupInfo? =
        commsRepository.createGroup(myKey, name, description, joinPolicy)

    suspend fun requestJoinGroup(myKey: String, groupId: String): Pair<Boolean, String?> =
        commsRepository.requestJoinGroup(myKey, groupId)

    suspend fun respondGroupInvite(myKey: String, groupId: String, accept: Boolean): Boolean =
        commsRepository.respondGroupInvite(myKey, groupId, accept)

    suspend fun getGroupMessages(myKey: String, groupId: String): List<ChatMessage> =
        commsRepository.getGroupMessages(myKey, groupId)

    suspend fun sendGroupMessage(myKey: String, groupId: String, text: String, category: String, lat: Double = 0.0, lon: Double = 0.0): Boolean =
        commsRepository.sendGroupMessage(myKey, groupId, text, category, lat, lon)

    suspend fun enqueuePendingMessage(myKey: String, chatType: String, targetId: String, text: String, category: String, lat: Double, lon: Double) =
        commsRepository.enqueuePendingMessage(myKey, chatType, targetId, text, category, lat, lon)

    suspend fun syncPendingMessages() = commsRepository.syncPendingMessages()

    suspend fun markMessageRead(myKey: String, messageId: String) =
        commsRepository.markMessageRead(myKey, messageId)

    suspend fun getMessengerPending(myKey: String): MessengerPending =
        commsRepository.getMessengerPending(myKey)

    suspend fun getGroupDetail(groupId: String): Pair<GroupInfo?, List<JsonObject>> =
        commsRepository.getGroupDetail(groupId)

    suspend fun kickGroupMember(ownerKey: String, groupId: String, memberKey: String): Boolean =
        commsRepository.kickGroupMember(ownerKey, groupId, memberKey)

    suspend fun inviteToGroup(ownerKey: String, groupId: String, inviteeKey: String): Pair<Boolean, String?> =
        commsRepository.inviteToGroup(ownerKey, groupId, inviteeKey)

    suspend fun leaveGroup(myKey: String, groupId: String) =
        commsRepository.leaveGroup(myKey, groupId)

    suspend fun deleteGroup(ownerKey: String, groupId: String) =
        commsRepository.deleteGroup(ownerKey, groupId)

    suspend fun reactToMessage(messageId: String, emoji: String, myKey: String): Map<String, List<String>> =
        commsRepository.reactToMessage(messageId, emoji, myKey)

    fun directMessagesFlow(otherKey: String): Flow<List<ChatMessage>> = commsRepository.directMessagesFlow(otherKey)

    fun groupMessagesFlow(groupId: String): Flow<List<ChatMessage>> = commsRepository.groupMessagesFlow(groupId)

    suspend fun refreshDirectMessages(myKey: String, otherKey: String) =
        commsRepository.refreshDirectMessages(myKey, otherKey)

    suspend fun refreshGroupMessages(myKey: String, groupId: String) =
        commsRepository.refreshGroupMessages(myKey, groupId)

    suspend fun updateMessageReactions(messageId: String, reactions: Map<String, List<String>>) =
        commsRepository.updateMessageReactions(messageId, reactions)

    fun contactsFlow(myKey: String): Flow<List<ContactInfo>> = commsRepository.contactsFlow(myKey)

    fun myGroupsFlow(myKey: String): Flow<List<GroupInfo>> = commsRepository.myGroupsFlow(myKey)

    fun publicGroupsFlow(myKey: String): Flow<List<GroupInfo>> = commsRepository.publicGroupsFlow(myKey)

    suspend fun refreshContacts(myKey: String) = commsRepository.refreshContacts(myKey)

    suspend fun refreshMyGroups(myKey: String) = commsRepository.refreshMyGroups(myKey)

    suspend fun refreshPublicGroups(myKey: String) = commsRepository.refreshPublicGroups(myKey)

    suspend fun getUnreadCounts(myKey: String): UnreadCounts =
        commsRepository.getUnreadCounts(myKey)

    suspend fun markAllReadDirect(myKey: String, otherKey: String) =
        commsRepository.markAllReadDirect(myKey, otherKey)

    suspend fun markAllReadGroup(myKey: String, groupId: String) =
        commsRepository.markAllReadGroup(myKey, groupId)

    /**
     * The network call runs on Dispatchers.IO because OkHttp's execute() blocks.
     */
    suspend fun fetchLogConfig(deviceId: String): LogConfig = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$LICENSE_DISPLAY_URL/api/devices/$deviceId/log-config")
                .get()
                .build()
            val resp = apiClient.newCall(req).execute()
            // The body must be read before close(). Reading it after close would throw, and the
            // catch would turn that into the default config.
            val raw = resp.body?.string()
            resp.close()
            // A non-2xx status, a missing body or any exception all produce the same default
            // LogConfig("normal", false), so callers never see a failure.
            if (!resp.isSuccessful || raw == null) return@withContext LogConfig("normal", false)
            // If the body parses to JSON null, obj is null and the next line throws. The catch
            // then returns the default config.
            val obj = gson.fromJson(raw, JsonObject::class.java)
            LogConfig(
                logLevel    = obj.get("logLevel")?.asString ?: "normal",
                requestFlush = obj.get("requestFlush")?.asBoolean ?: false
            )
        } catch (_: Exception) { LogConfig("normal", false) }
    }

    suspend fun confirmFlush(deviceId: String) = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$LICENSE_DISPLAY_URL/api/devices/$deviceId/confirm-flush")
                .method("POST", "{}".toRequestBody("application/json".toMediaType()))
                .build()
            // The response is closed without checking its status. Errors are swallowed, so callers
            // get no signal if the flush was not confirmed.
            apiClient.newCall(req).execute().close()
        } catch (_: Exception) {}
    }

    suspend fun uploadDeviceLogs(licenseKey: String, deviceId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Both timestamps come from separate nowIso() calls, so they may differ by a few
            // milliseconds.
            val record = mapOf<String, Any?>(
                "license_key" to licenseKey,
                "session_time"    to nowIso(),
                "collection_time" to nowIso()
            )
            val json = gson.toJson(record)
            val req  = Request.Builder()
                .url("${LICENSE_DISPLAY_URL}/api/collections/logcat_sessions/records")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            // Only the status code is checked. The execute() result is never closed here.
            apiClient.newCall(req).execute().isSuccessful
        } catch (_: Exception) { false }
    }

    /**
     * The format is UTC with millisecond precision and a literal Z, for example "2024-01-05
     * 13:07:09.042Z". It uses a space instead of 'T'. A new SimpleDateFormat is built on each call
     * because that class is not thread-safe.
     */
    private fun nowIso(): String {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", java.util.Locale.US)
        fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return fmt.format(java.util.Date())
    }

    suspend fun uploadFeedback(
        licenseKey: String,
        userName: String,
        vesselName: String,
        messageText: String,
        isVoice: Boolean
    ): FeedbackResult = withContext(Dispatchers.IO) {
        // The body is serialized once and reused for every endpoint. It is a byte-array
        // RequestBody, which can be written again for each attempt.
        val body = gson.toJson(mapOf(
            "license_key"  to licenseKey,
            "user_name"    to userName,
            "vessel_name"  to vesselName,
            "message_text" to messageText,
            "is_voice"     to isVoice,
            "source"       to "android_app",
            "build_number" to 363
        )).toByteArray().toRequestBody("application/json".toMediaType())

        // Try the public server first, then the local-network fallback
        val endpoints = listOf(
            "https://www.app-service.example/api/feedback",
            "http://192.168.1.200:8083/api/feedback"
        )
        // The endpoints are tried in order and the first successful response returns. If any
        // attempt fails or throws, the loop moves to the next one, so the fallback is only reached
        // when the public server fails.
        for (url in endpoints) {
            try {
                val req = Request.Builder().url(url).post(body).build()
                val resp = apiClient.newCall(req).execute()
                val raw = resp.body?.string()
                // The body is read fully before the response is closed. isSuccessful is still
                // readable after close because it depends only on the status code.
                resp.close()
                if (!resp.isSuccessful || raw == null) continue
                // A body that Gson reads as JSON null (for example an empty string) moves on to
                // the next endpoint rather than counting as success.
                val obj = gson.fromJson(raw, JsonObject::class.java) ?: continue
                // Missing fields fall back to priority 0 and empty category and summary, so
                // success does not guarantee those values are filled in.
                return@withContext FeedbackResult(
                    success  = true,
                    priority = obj.get("priority")?.asInt ?: 0,
                    category = obj.get("category")?.asString ?: "",
                    summary  = obj.get("summary")?.asString ?: ""
                )
            } catch (_: Exception) { }
        }
        // This is reached only when every endpoint failed, threw, or returned an unusable body.
        FeedbackResult(success = false, error = "Server nedostupan")
    }

    // ── Voyage Analytics ────────────────────────────────────────────────

    suspend fun pushVoyageAnalytics(licenseKey: String, log: VoyageLog): String = withContext(Dispatchers.IO) {
        // A single timestamp is taken up front, so submitted_at is one value for the whole
        // payload.
        val nowIso = nowIso()
        // Values are sent as they are. Gson omits null map values by default, so null fields of
        // the log are left out of the JSON rather than sent as null.
        val payload = mapOf<String, Any?>(
            "license_key"           to licenseKey,
            "voyage_id"             to log.voyageId,
            "route_option"          to log.routeOption,
            "vessel"                to log.vessel,
            "start_time"            to log.startTime,
            "end_time"              to log.endTime,
            "duration_seconds"      to log.durationSeconds,
            "distance_km"           to log.distanceKm,
            "distance_downstream_km" to log.distanceDownstreamKm,
            "distance_upstream_km"  to log.distanceUpstreamKm,
            "avg_speed_knots"       to log.avgSpeedKnots,
            "max_speed_knots"       to log.maxSpeedKnots,
            "current_speed_kn"      to log.currentSpeedKn,
            "avg_rpm"               to log.avgRpm,
            "fuel_used_liters"      to log.fuelUsedLiters,
            "enginemotor_kwh"       to log.enginemotorKwh,
            "consumption_l_per_nm"  to log.consumptionLPerNm,
            "range_percent_used"    to log.rangePercentUsed,
            "alarms_critical"       to log.alarmsCritical,
            "alarms_warning"        to log.alarmsWarning,
            "alarms_json"           to log.alarmsJson,
            "fault_events_json"     to log.faultEventsJson,
            "engine_publish_json"   to log.enginePublishJson,
            "route_info_json"       to "{}",
            "app_version_code"      to 363,
            "submitted_at"          to nowIso
        )
        val json = gson.toJson(payload)
        val req = Request.Builder()
            .url("${LICENSE_DISPLAY_URL}/api/collections/voyage_analytics/records")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        // Unlike the other uploads, there is no try/catch here, so a network or parse failure
        // throws out to the caller instead of returning "".
        val resp = apiClient.newCall(req).execute()
        val raw  = resp.body?.string()
        resp.close()
        // A response that parses to JSON null or lacks "id" also yields "", so the caller cannot
        // tell a rejected upload from a missing id.
        if (resp.isSuccessful && raw != null) {
            val obj = gson.fromJson(raw, JsonObject::class.java)
            obj?.get("id")?.asString ?: ""
        } else ""
    }

}
