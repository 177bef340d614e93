/*
 * Talks to the messenger server over HTTP and keeps local DAO caches of chats, contacts and groups
 * in step with it. Each remote call sends a gson-built JSON body to two base URLs in a fixed
 * order: the public portal first, then a host from EndpointConfig.LAN_HOST on port 8083. Calls
 * that return Flows read only from the DAOs. The refresh methods pull a remote list and replace
 * the matching cached rows, and internal converters map between DAO entities and UI models.
 * Messages that cannot be sent can be queued in pendingMessageDao and replayed later by
 * syncPendingMessages through the same send methods.
 */
package com.example.riverpilot.messenger.data

import com.example.riverpilot.data.ChatMessageDao
import com.example.riverpilot.data.ChatMessageEntity
import com.example.riverpilot.data.ContactDao
import com.example.riverpilot.data.ContactEntity
import com.example.riverpilot.data.GroupInfoDao
import com.example.riverpilot.data.GroupInfoEntity
import com.example.riverpilot.data.PendingMessage
import com.example.riverpilot.data.PendingMessageDao
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.example.riverpilot.data.EndpointConfig

/**
 * gson and apiClient are internal, so same-module helpers that receive this repository as an
 * argument (as several methods below pass it) can reuse the same serializer and HTTP client.
 */
class CommsRepository(
    internal val gson: Gson,
    internal val apiClient: OkHttpClient,
    private val pendingMessageDao: PendingMessageDao,
    private val chatMessageDao: ChatMessageDao,
    private val contactDao: ContactDao,
    private val groupInfoDao: GroupInfoDao) {

    // ── Kontakti ──────────────────────────────────────────────────────────────

    suspend fun searchCaptain(captainName: String, vesselName: String, registration: String, myKey: String): SearchResult = withContext(Dispatchers.IO) {
        // Hosts are tried in list order, and the loop stops at the first usable answer. Every
        // network method below repeats this two-host pattern and runs the blocking execute()
        // inside Dispatchers.IO.
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("captain_name" to captainName, "vessel_name" to vesselName, "registration" to registration, "license_key" to myKey))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/privatni-kanal/search")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                val resp = apiClient.newCall(req).execute()
                // A non-success status closes the response and falls through to the second host
                // instead of being reported.
                if (!resp.isSuccessful) { resp.close(); continue }
                val body = resp.body?.string() ?: continue
                resp.close()
                // Gson returns null for an empty body, so an empty reply also moves on to the next
                // host.
                val obj = gson.fromJson(body, JsonObject::class.java) ?: continue
                // Missing fields fall back to found = false and empty strings, so a partial reply
                // still yields a SearchResult rather than an exception.
                return@withContext SearchResult(
                    found = obj.get("found")?.asBoolean ?: false,
                    message = obj.get("message")?.asString ?: "",
                    captain = obj.get("captain")?.asString ?: "",
                    vessel = obj.get("vessel")?.asString ?: "",
                    key = obj.get("key")?.asString ?: ""
                )
            } catch (_: Exception) {}
        }
        // Reached only when neither host gave a parseable success. The user-facing text travels in
        // message, and the caller gets found = false instead of an exception.
        SearchResult(found = false, message = "Nije moguće pretražiti — provjeri internet vezu")
    }

    /**
     * Delegates to fetchContacts on the IO dispatcher and hands it this repository.
     */
    suspend fun getContacts(myKey: String): List<ContactInfo>? = withContext(Dispatchers.IO) { fetchContacts(myKey, this@CommsRepository) }

    suspend fun sendContactRequest(myKey: String, recipientKey: String): Boolean = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to myKey, "recipient_key" to recipientKey))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/privatni-kanal/contacts/request")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                val resp = apiClient.newCall(req).execute()
                // The success flag is read before close() so the response is released on both
                // outcomes.
                val ok = resp.isSuccessful; resp.close()
                // A non-2xx from the portal does not end the loop, so the second host still gets
                // the same payload; false only after both are exhausted.
                if (ok) return@withContext true
            } catch (_: Exception) {}
        }
        false
    }

    /**
     * contactId goes into the URL path, while accept is serialized by gson as a JSON boolean in
     * the body.
     */
    suspend fun respondContact(myKey: String, contactId: String, accept: Boolean): Boolean = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to myKey, "accept" to accept))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/privatni-kanal/contacts/$contactId/respond")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                val resp = apiClient.newCall(req).execute()
                val ok = resp.isSuccessful; resp.close()
                if (ok) return@withContext true
            } catch (_: Exception) {}
        }
        false
    }

    // ── Direktne poruke ───────────────────────────────────────────────────────

    suspend fun getDirectMessages(myKey: String, otherKey: String): List<ChatMessage>? = withContext(Dispatchers.IO) { fetchDirectMessages(myKey, otherKey, this@CommsRepository) }

    /**
     * lat and lon default to 0.0 and are sent as is, so a message without a position reaches the
     * server with coordinates 0.0, 0.0.
     */
    suspend fun sendDirectMessage(myKey: String, toKey: String, text: String, category: String, lat: Double = 0.0, lon: Double = 0.0): Boolean = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to myKey, "to_key" to toKey, "text" to text, "category" to category, "lat" to lat, "lon" to lon))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/privatni-kanal/messages")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                val resp = apiClient.newCall(req).execute()
                val ok = resp.isSuccessful; resp.close()
                if (ok) return@withContext true
            } catch (_: Exception) {}
        }
        false
    }

    // ── Presence ──────────────────────────────────────────────────────────────

    suspend fun updatePresence(myKey: String, lat: Double, lon: Double) = withContext(Dispatchers.IO) {
        // Only the sender's key and position are posted; nothing is returned to the caller.
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to myKey, "lat" to lat, "lon" to lon))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/privatni-kanal/presence")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                val resp = apiClient.newCall(req).execute()
                // Any response, including an error status, ends the method; only an exception
                // sends the update to the second host.
                resp.close(); return@withContext
            } catch (_: Exception) {}
        }
    }

    /**
     * Delegates to fetchPresence with the key alone; this repository is not passed here.
     */
    suspend fun getPresence(key: String): PresenceInfo = withContext(Dispatchers.IO) { fetchPresence(key) }

    // ── Grupe ─────────────────────────────────────────────────────────────────

    suspend fun getGroups(myKey: String, mode: String = "public"): List<GroupInfo>? = withContext(Dispatchers.IO) { fetchGroups(myKey, mode) }

    /**
     * Returns the group as the server describes it, or null when neither host returns a parseable
     * success.
     */
    suspend fun createGroup(myKey: String, name: String, description: String, joinPolicy: String): GroupInfo? = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to myKey, "name" to name, "description" to description, "join_policy" to joinPolicy))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/kanal77/groups")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                val resp = apiClient.newCall(req).execute()
                if (!resp.isSuccessful) { resp.close(); continue }
                val body = resp.body?.string() ?: continue
                resp.close()
                val o = gson.fromJson(body, JsonObject::class.java) ?: continue
                // joinPolicy falls back to "invite_only" when the reply omits it, whatever value
                // was requested. GroupInfo fields not read here (ownerName, memberCount, myRole)
                // are not taken from the response.
                return@withContext GroupInfo(
                    id = o.get("id")?.asString ?: "",
                    name = o.get("name")?.asString ?: "",
                    description = o.get("description")?.asString ?: "",
                    ownerKey = o.get("owner_key")?.asString ?: "",
                    joinPolicy = o.get("join_policy")?.asString ?: "invite_only"
                )
            } catch (_: Exception) {}
        }
        null
    }

    /**
     * Returns a success flag plus a message to show; on failure the message comes from the
     * server's error field when it has one.
     */
    suspend fun requestJoinGroup(myKey: String, groupId: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to myKey))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/kanal77/groups/$groupId/request")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                val resp = apiClient.newCall(req).execute()
                // The body is read before close(), because the response cannot be read afterwards.
                val body = resp.body?.string() ?: ""; resp.close()
                // Any HTTP response ends the loop here, so a server error from the portal is
                // returned as is and does not fall through to the second host.
                return@withContext if (resp.isSuccessful) {
                    // There are two fallbacks: the longer text when the JSON lacks "message", and
                    // the shorter one when the body is not valid JSON.
                    val msg = try { gson.fromJson(body, JsonObject::class.java)?.get("message")?.asString ?: "Zahtev poslat vlasniku grupe" } catch (_: Exception) { "Zahtev poslat" }
                    Pair(true, msg)
                } else {
                    val err = try { gson.fromJson(body, JsonObject::class.java)?.get("error")?.asString ?: "Greška pri slanju zahteva" } catch (_: Exception) { "Greška" }
                    Pair(false, err)
                }
            } catch (_: Exception) {}
        }
        // Reached only when both hosts threw, for example with no connectivity.
        Pair(false, "Nije moguće poslati zahtev — provjeri internet vezu")
    }

    suspend fun respondGroupInvite(myKey: String, groupId: String, accept: Boolean): Boolean = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to myKey, "accept" to accept))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/kanal77/groups/$groupId/respond")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                val resp = apiClient.newCall(req).execute()
                val ok = resp.isSuccessful; resp.close()
                if (ok) return@withContext true
            } catch (_: Exception) {}
        }
        false
    }

    /**
     * fetchGroupMessages takes groupId before myKey, the reverse of this method's parameter order.
     */
    suspend fun getGroupMessages(myKey: String, groupId: String): List<ChatMessage>? = withContext(Dispatchers.IO) { fetchGroupMessages(groupId, myKey) }

    /**
     * The group is identified by the URL path only; the body carries the sender key, text,
     * category and position.
     */
    suspend fun sendGroupMessage(myKey: String, groupId: String, text: String, category: String, lat: Double = 0.0, lon: Double = 0.0): Boolean = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to myKey, "text" to text, "category" to category, "lat" to lat, "lon" to lon))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/kanal77/groups/$groupId/messages")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                val resp = apiClient.newCall(req).execute()
                val ok = resp.isSuccessful; resp.close()
                if (ok) return@withContext true
            } catch (_: Exception) {}
        }
        false
    }

    // ── Sync queue ────────────────────────────────────────────────────────────

    suspend fun enqueuePendingMessage(myKey: String, chatType: String, targetId: String, text: String, category: String, lat: Double, lon: Double) {
        // Each queued message gets a fresh random UUID as localId, which is what markSynced later
        // uses to flag it. This method does not switch to Dispatchers.IO itself.
        pendingMessageDao.insert(PendingMessage(
            localId = UUID.randomUUID().toString(),
            chatType = chatType,
            targetId = targetId,
            text = text, category = category, lat = lat, lon = lon, myKey = myKey
        ))
    }

    /**
     * Sends queued messages one after another in the order getPending returns them, each through
     * the full two-host loop.
     */
    suspend fun syncPendingMessages(): Unit = withContext(Dispatchers.IO) {
        val pending = pendingMessageDao.getPending()
        if (pending.isEmpty()) return@withContext
        for (msg in pending) {
            // Only chatType exactly equal to "direct" goes to the direct endpoint; any other value
            // is sent as a group message, with targetId used as the group id.
            val ok = if (msg.chatType == "direct")
                sendDirectMessage(msg.myKey, msg.targetId, msg.text, msg.category, msg.lat, msg.lon)
            else
                sendGroupMessage(msg.myKey, msg.targetId, msg.text, msg.category, msg.lat, msg.lon)
            // Failed sends stay pending and are tried again on the next call. For example, with
            // three queued messages where the second fails on both hosts, only the first and third
            // are marked.
            if (ok) pendingMessageDao.markSynced(msg.localId)
        }
        // Cleanup runs once after the loop, so rows are flagged one by one and removed together.
        pendingMessageDao.deleteSynced()
    }

    // ── Mark Read + Reakcije ──────────────────────────────────────────────────

    suspend fun markMessageRead(myKey: String, messageId: String) = withContext(Dispatchers.IO) {
        // As with presence, any response ends the call and only an exception moves on to the
        // second host.
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to myKey))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/kanal77/messages/$messageId/read")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                val resp = apiClient.newCall(req).execute()
                resp.close(); return@withContext
            } catch (_: Exception) {}
        }
    }

    /**
     * Delegates to fetchMessengerPending on the IO dispatcher.
     */
    suspend fun getMessengerPending(myKey: String): MessengerPending = withContext(Dispatchers.IO) { fetchMessengerPending(myKey) }

    /**
     * Delegates to fetchGroupDetail; the pair holds the group, or null, and a list of raw member
     * JSON objects.
     */
    suspend fun getGroupDetail(groupId: String): Pair<GroupInfo?, List<JsonObject>> = withContext(Dispatchers.IO) { fetchGroupDetail(groupId) }

    /**
     * The caller's key is sent as license_key, so the server decides whether the caller may remove
     * memberKey.
     */
    suspend fun kickGroupMember(ownerKey: String, groupId: String, memberKey: String): Boolean = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to ownerKey, "member_key" to memberKey))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/kanal77/groups/$groupId/kick")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                val resp = apiClient.newCall(req).execute()
                val ok = resp.isSuccessful; resp.close()
                if (ok) return@withContext true
            } catch (_: Exception) {}
        }
        false
    }

    suspend fun inviteToGroup(ownerKey: String, groupId: String, inviteeKey: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to ownerKey, "invitee_key" to inviteeKey))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/kanal77/groups/$groupId/invite")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                val resp = apiClient.newCall(req).execute()
                // On success a fixed confirmation text is returned without reading the body.
                if (resp.isSuccessful) { resp.close(); return@withContext Pair(true, "Pozivnica poslata!") }
                val body = resp.body?.string() ?: ""; resp.close()
                val err = try { gson.fromJson(body, JsonObject::class.java)?.get("error")?.asString ?: "Greška pri slanju" } catch (_: Exception) { "Greška pri slanju" }
                // A non-success reply returns the server's error at once, so the second host is
                // only tried after an exception.
                return@withContext Pair(false, err)
            } catch (_: Exception) {}
        }
        // Both hosts threw, so the returned text points at the connection rather than at the
        // invite.
        Pair(false, "Nije moguće poslati pozivnicu — provjeri internet vezu")
    }

    suspend fun leaveGroup(myKey: String, groupId: String) = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to myKey))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/kanal77/groups/$groupId/leave")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                // Like presence, leaving ends on the first response of any status and does not
                // report the outcome.
                val resp = apiClient.newCall(req).execute(); resp.close(); return@withContext
            } catch (_: Exception) {}
        }
    }

    /**
     * deleteGroupRemote takes groupId first and ownerKey second, the reverse of this method's
     * parameter order.
     */
    suspend fun deleteGroup(ownerKey: String, groupId: String) = withContext(Dispatchers.IO) { deleteGroupRemote(groupId, ownerKey, this@CommsRepository) }

    /**
     * ReactToMessageRequest receives the key, emoji and message id in that order, plus this
     * repository; its result is the reaction map, or null.
     */
    suspend fun reactToMessage(messageId: String, emoji: String, myKey: String): Map<String, List<String>>? = withContext(Dispatchers.IO) { ReactToMessageRequest(myKey, emoji, messageId, this@CommsRepository).execute() }

    /**
     * The prefix separates direct and group chats that share one chatKey column, so "direct:ABC"
     * and "group:ABC" never mix even when a contact key equals a group id.
     */
    private fun directChatKey(otherKey: String) = "direct:$otherKey"
    private fun groupChatKey(groupId: String) = "group:$groupId"

    /**
     * Reactions are stored as a JSON string; for example, a map of one emoji to ["K1","K2"]
     * becomes a one-entry JSON object with a two-element array.
     */
    private fun ChatMessage.toEntity(chatKey: String) = ChatMessageEntity(
        id = id, chatKey = chatKey, fromKey = fromKey, toKey = toKey,
        groupId = groupId, senderName = senderName, text = text,
        category = category, senderLat = senderLat, senderLon = senderLon,
        createdAt = createdAt, readByMe = readByMe, readByOther = readByOther,
        readByRecipient = readByRecipient, reactionsJson = gson.toJson(reactions)
    )

    /**
     * Reverse of toEntity; the reactions column is parsed back through parseReactionsJson, so a
     * bad stored value becomes an empty map.
     */
    internal fun ChatMessageEntity.toChatMessage() = ChatMessage(
        id = id, fromKey = fromKey, toKey = toKey, groupId = groupId,
        senderName = senderName, text = text, category = category,
        senderLat = senderLat, senderLon = senderLon, createdAt = createdAt,
        readByMe = readByMe, readByOther = readByOther, readByRecipient = readByRecipient,
        reactions = parseReactionsJson(reactionsJson)
    )

    /**
     * Any parse error gives an empty map instead of failing the whole conversion of a cached
     * message.
     */
    private fun parseReactionsJson(json: String): Map<String, List<String>> = try {
        // A TypeToken keeps the generic Map<String, List<String>> type, which a plain class
        // literal cannot express.
        val type = object : TypeToken<Map<String, List<String>>>() {}.type
        // fromJson returns null for an empty string, which is mapped to an empty map.
        gson.fromJson<Map<String, List<String>>>(json, type) ?: emptyMap()
    } catch (_: Exception) { emptyMap() }

    /**
     * Reads only the local table under directChatKey; server data shows up there only after
     * refreshDirectMessages writes it.
     */
    fun directMessagesFlow(otherKey: String): Flow<List<ChatMessage>> =
        DirectMessagesFlow(chatMessageDao.messagesFlow(directChatKey(otherKey)), this)

    fun groupMessagesFlow(groupId: String): Flow<List<ChatMessage>> =
        GroupMessagesMappedFlow(chatMessageDao.messagesFlow(groupChatKey(groupId)), this)

    suspend fun refreshDirectMessages(myKey: String, otherKey: String) {
        // A null result leaves the cached conversation untouched, while an empty list is passed on
        // and replaces it with nothing.
        val remote = getDirectMessages(myKey, otherKey) ?: return
        val chatKey = directChatKey(otherKey)
        // Every message is stored under the same chat key that directMessagesFlow queries.
        chatMessageDao.replaceConversation(chatKey, remote.map { it.toEntity(chatKey) })
    }

    suspend fun refreshGroupMessages(myKey: String, groupId: String) {
        val remote = getGroupMessages(myKey, groupId) ?: return
        val chatKey = groupChatKey(groupId)
        // Group messages go under the "group:" key, which groupMessagesFlow reads.
        chatMessageDao.replaceConversation(chatKey, remote.map { it.toEntity(chatKey) })
    }

    /**
     * Changes only the cached row, for example with the map returned by reactToMessage; nothing is
     * sent to the server.
     */
    suspend fun updateMessageReactions(messageId: String, reactions: Map<String, List<String>>) {
        chatMessageDao.updateReactions(messageId, gson.toJson(reactions))
    }

    /**
     * myKey is stored with each contact, so contact lists of different keys can coexist in one
     * table. toContactInfo drops it again.
     */
    private fun ContactInfo.toEntity(myKey: String) = ContactEntity(
        contactId = contactId, myKey = myKey, key = key,
        captain = captain, vessel = vessel, registration = registration,
        status = status, direction = direction
    )

    internal fun ContactEntity.toContactInfo() = ContactInfo(
        contactId = contactId, key = key, captain = captain,
        vessel = vessel, registration = registration,
        status = status, direction = direction
    )

    /**
     * mode ("mine" or "public" in the callers below) is stored so both group lists share one table
     * and are replaced separately.
     */
    private fun GroupInfo.toEntity(myKey: String, mode: String) = GroupInfoEntity(
        id = id, myKey = myKey, mode = mode, name = name, description = description,
        ownerKey = ownerKey, ownerName = ownerName, joinPolicy = joinPolicy,
        memberCount = memberCount, myRole = myRole
    )

    internal fun GroupInfoEntity.toGroupInfo() = GroupInfo(
        id = id, name = name, description = description,
        ownerKey = ownerKey, ownerName = ownerName, joinPolicy = joinPolicy,
        memberCount = memberCount, myRole = myRole
    )

    /**
     * Cached contacts for myKey, mapped to ContactInfo; filled by refreshContacts.
     */
    fun contactsFlow(myKey: String): Flow<List<ContactInfo>> =
        ContactsInfoFlow(contactDao.contactsFlow(myKey), this)

    /**
     * Reads the "mine" rows that refreshMyGroups writes.
     */
    fun myGroupsFlow(myKey: String): Flow<List<GroupInfo>> =
        MyGroupsMappedFlow(groupInfoDao.groupsFlow(myKey, "mine"), this)

    /**
     * Reads the "public" rows that refreshPublicGroups writes.
     */
    fun publicGroupsFlow(myKey: String): Flow<List<GroupInfo>> =
        PublicGroupsMappedFlow(groupInfoDao.groupsFlow(myKey, "public"), this)

    suspend fun refreshContacts(myKey: String) {
        val remote = getContacts(myKey) ?: return
        // Skipped on null, so a failed fetch keeps the old cached contacts.
        contactDao.replaceContacts(myKey, remote.map { it.toEntity(myKey) })
    }

    suspend fun refreshMyGroups(myKey: String) {
        val remote = getGroups(myKey, "mine") ?: return
        // Only rows with mode "mine" for this key are replaced; the public list is left alone.
        groupInfoDao.replaceGroups(myKey, "mine", remote.map { it.toEntity(myKey, "mine") })
    }

    suspend fun refreshPublicGroups(myKey: String) {
        val remote = getGroups(myKey, "public") ?: return
        groupInfoDao.replaceGroups(myKey, "public", remote.map { it.toEntity(myKey, "public") })
    }

    /**
     * Makes two GET calls per host, direct counts then group counts, with the key passed as a
     * query parameter.
     */
    suspend fun getUnreadCounts(myKey: String): UnreadCounts = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        var direct = mapOf<String, Int>()
        var groups = mapOf<String, Int>()
        for (base in urls) {
            try {
                // If either call throws, the attempt on this host is abandoned and both requests
                // are repeated on the next host.
                val directResp = apiClient.newCall(Request.Builder().url("$base/api/privatni-kanal/unread-counts?key=$myKey").get().build()).execute()
                if (directResp.isSuccessful) {
                    val directBody = directResp.body?.string() ?: ""; directResp.close()
                    val o = gson.fromJson(directBody, JsonObject::class.java)
                    // Each key of "counts" maps to its integer; {"counts":{"K1":3,"K2":0}} gives
                    // {K1=3, K2=0}. A missing "counts" object gives an empty map.
                    direct = o?.getAsJsonObject("counts")?.let { c -> c.keySet().associateWith { c.get(it)?.asInt ?: 0 } } ?: emptyMap()
                } else directResp.close()
                val groupResp = apiClient.newCall(Request.Builder().url("$base/api/kanal77/unread-counts?key=$myKey").get().build()).execute()
                if (groupResp.isSuccessful) {
                    val groupBody = groupResp.body?.string() ?: ""; groupResp.close()
                    val o = gson.fromJson(groupBody, JsonObject::class.java)
                    groups = o?.getAsJsonObject("counts")?.let { c -> c.keySet().associateWith { c.get(it)?.asInt ?: 0 } } ?: emptyMap()
                } else groupResp.close()
                // Returns after both calls on the first host where neither threw, even if one or
                // both had error statuses.
                return@withContext UnreadCounts(direct, groups)
            } catch (_: Exception) {}
        }
        // Both hosts threw, so UnreadCounts is built with its own defaults.
        UnreadCounts()
    }

    /**
     * Like markMessageRead, any response ends the call; the other key tells the server which
     * conversation to clear.
     */
    suspend fun markAllReadDirect(myKey: String, otherKey: String) = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to myKey, "other_key" to otherKey))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/privatni-kanal/mark-all-read")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                apiClient.newCall(req).execute().close(); return@withContext
            } catch (_: Exception) {}
        }
    }

    /**
     * The group is given in the path; only the caller's key is posted.
     */
    suspend fun markAllReadGroup(myKey: String, groupId: String) = withContext(Dispatchers.IO) {
        val urls = listOf("https://www.portal.example", "https://${EndpointConfig.LAN_HOST}:8083")
        val payload = gson.toJson(mapOf("license_key" to myKey))
        for (base in urls) {
            try {
                val req = Request.Builder().url("$base/api/kanal77/groups/$groupId/mark-all-read")
                    .post(payload.toByteArray().toRequestBody("application/json".toMediaType())).build()
                apiClient.newCall(req).execute().close(); return@withContext
            } catch (_: Exception) {}
        }
    }

    /**
     * Converts one server message into a ChatMessage. Each absent field gets a neutral default,
     * and the category defaults to "caskanje". createdAt is read from the "created" field.
     */
    internal fun parseChatMessage(o: JsonObject): ChatMessage = ChatMessage(
        id            = o.get("id")?.asString         ?: "",
        fromKey       = o.get("from_key")?.asString   ?: "",
        toKey         = o.get("to_key")?.asString     ?: "",
        groupId       = o.get("group_id")?.asString   ?: "",
        senderName    = o.get("sender_name")?.asString ?: "",
        text          = o.get("text")?.asString       ?: "",
        category      = o.get("category")?.asString   ?: "caskanje",
        senderLat     = o.get("sender_lat")?.asDouble ?: 0.0,
        senderLon     = o.get("sender_lon")?.asDouble ?: 0.0,
        createdAt     = o.get("created")?.asString    ?: "",
        readByMe        = o.get("read_by_me")?.asBoolean        ?: false,
        readByOther     = o.get("read_by_other")?.asBoolean     ?: false,
        readByRecipient = o.get("read_by_recipient")?.asBoolean ?: false,
        reactions     = parseReactions(o.getAsJsonObject("reactions"))
    )

    /**
     * Expects each reaction key to map to an array of strings; for example {"👍":["K1","K2"]} gives
     * one entry with two keys.
     */
    internal fun parseReactions(obj: JsonObject?): Map<String, List<String>> {
        if (obj == null) return emptyMap()
        // If any value is not an array, the whole map falls back to empty rather than dropping
        // just that entry.
        return try {
            obj.entrySet().associate { (k, v) ->
                k to v.asJsonArray.map { it.asString }
            }
        } catch (_: Exception) { emptyMap() }
    }

}
