// Stand-in for the messenger server, answered by Backend's listeners on every host and the LAN
// fallback: the private channel (/api/privatni-kanal/...: captain search, contacts and contact
// requests, direct messages, presence, unread counts, read marks) and Kanal 77 (/api/kanal77/...:
// groups with their members, invites and join requests, group messages, read marks, reactions,
// pending invites, unread counts). A user is a licence key; the search and the names shown come from
// the profiles the app sends to /api/rp/update-profile (Backend.profiles). Everything else is kept
// in memory from what the app sends.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

object MessengerServices {
    private class Contact(val id: String, val from: String, val to: String, var status: String)
    private class Message(val id: String, val from: String, val to: String, val groupId: String, val text: String,
                          val category: String, val lat: Double, val lon: Double, val created: String) {
        val readBy = mutableSetOf<String>()
        val reactions = linkedMapOf<String, MutableList<String>>()
    }
    private class Group(val id: String, val name: String, val description: String, val owner: String, val joinPolicy: String) {
        val members = mutableListOf(owner)
        val invites = mutableSetOf<String>()
        val requests = mutableSetOf<String>()
    }

    private val contacts = mutableListOf<Contact>()
    private val messages = mutableListOf<Message>()
    private val groups = mutableListOf<Group>()
    private val lastSeen = mutableMapOf<String, Instant>()
    private val lock = Any()

    /** How long after its last presence post a captain still shows as online. */
    private val onlineFor = Duration.ofMinutes(5)

    fun route(r: Backend.Request, data: JsonObject): Backend.Response? {
        val p = r.path
        return when {
            p.startsWith("/api/privatni-kanal/") -> synchronized(lock) { privateChannel(r, segments(p, "/api/privatni-kanal/")) }
            p.startsWith("/api/kanal77/") -> synchronized(lock) { kanal77(r, segments(p, "/api/kanal77/")) }
            else -> null
        }
    }

    private fun segments(path: String, prefix: String) =
        path.removePrefix(prefix).split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }

    /** PocketBase's fixed-width UTC time, as the app writes it; the app sorts a chat by this text. */
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private fun now() = stamp.format(Instant.now())
    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(15)
    private fun error(status: Int, text: String) = Backend.json(status, "error" to text)
    private fun items(list: List<JsonObject>) = Backend.json(200, JsonObject().apply { add("items", JsonArray().apply { list.forEach { add(it) } }) })
    private fun counts(map: Map<String, Int>) = Backend.json(200, "counts" to map.filterValues { it > 0 })

    /** The caller's licence key: license_key in the body, else key in the query. */
    private fun me(r: Backend.Request) = r.body.str("license_key").ifBlank { r.query["key"].orEmpty() }

    private fun profile(key: String): JsonObject? = Backend.profiles.values.lastOrNull { key.isNotBlank() && it.str("key") == key }

    private fun captain(key: String) = profile(key)?.str("captain_name").orEmpty()

    // ── Private channel ──

    private fun privateChannel(r: Backend.Request, s: List<String>): Backend.Response {
        val me = me(r)
        val m = r.method
        // Only a captain's presence may be asked without a key.
        if (me.isBlank() && !(s.size == 2 && s[0] == "presence" && m == "GET")) return error(400, "license_key or key is required")
        return when {
            s == listOf("search") && m == "POST" -> search(r.body, me)
            s == listOf("contacts") && m == "GET" -> items(contacts.filter { me == it.from || me == it.to }.map { c ->
                val other = if (c.from == me) c.to else c.from
                val prof = profile(other)
                JsonObject().apply {
                    addProperty("contact_id", c.id); addProperty("key", other)
                    addProperty("captain", prof?.str("captain_name").orEmpty()); addProperty("vessel", prof?.str("vessel_name").orEmpty())
                    addProperty("registration", prof?.str("vessel_reg").orEmpty())
                    addProperty("status", c.status); addProperty("direction", if (c.from == me) "sent" else "received")
                }
            })
            s == listOf("contacts", "request") && m == "POST" -> {
                val to = r.body.str("recipient_key")
                val existing = contacts.find { (it.from == me && it.to == to) || (it.from == to && it.to == me) }
                when {
                    to.isBlank() -> error(400, "recipient_key is required")
                    to == me -> error(400, "Ne možeš dodati sebe")
                    profile(to) == null -> error(404, "Kapetan nije pronađen")
                    // Asking someone who has already asked you accepts their request.
                    existing != null -> { if (existing.to == me) existing.status = "accepted"; Backend.json(200, "ok" to true, "contact_id" to existing.id, "status" to existing.status) }
                    else -> Contact(newId(), me, to, "pending").let { contacts += it; Backend.json(200, "ok" to true, "contact_id" to it.id, "status" to it.status) }
                }
            }
            s.size == 3 && s[0] == "contacts" && s[2] == "respond" && m == "POST" -> {
                val c = contacts.find { it.id == s[1] } ?: return error(404, "Zahtev ne postoji")
                when {
                    c.to != me -> error(403, "Zahtev nije upućen tebi")
                    c.status != "pending" -> error(409, "Zahtev je već prihvaćen")
                    r.body["accept"]?.asBoolean == true -> { c.status = "accepted"; Backend.json(200, "ok" to true, "status" to "accepted") }
                    else -> { contacts -= c; Backend.json(200, "ok" to true, "status" to "declined") }
                }
            }
            s == listOf("messages") && m == "GET" -> {
                val other = r.query["other_key"].orEmpty()
                if (other.isBlank()) error(400, "other_key is required")
                else items(messages.filter { it.groupId.isEmpty() && ((it.from == me && it.to == other) || (it.from == other && it.to == me)) }.map { json(it, me) })
            }
            s == listOf("messages") && m == "POST" -> {
                val to = r.body.str("to_key")
                when {
                    to.isBlank() || r.body.str("text").isBlank() -> error(400, "to_key and text are required")
                    to == me -> error(400, "Ne možeš slati poruke sebi")
                    else -> Backend.json(200, "ok" to true, "id" to post(r.body, me, to, ""))
                }
            }
            s == listOf("presence") && m == "POST" -> { lastSeen[me] = Instant.now(); Backend.json(200, "ok" to true) }
            s.size == 2 && s[0] == "presence" && m == "GET" -> {
                val seen = lastSeen[s[1]]
                Backend.json(200, "online" to (seen != null && seen.plus(onlineFor).isAfter(Instant.now())),
                    "last_seen_at" to (seen?.let { stamp.format(it) } ?: ""))
            }
            s == listOf("unread-counts") && m == "GET" ->
                counts(messages.filter { it.groupId.isEmpty() && it.to == me && me !in it.readBy }.groupingBy { it.from }.eachCount())
            s == listOf("mark-all-read") && m == "POST" -> {
                val other = r.body.str("other_key")
                val marked = messages.filter { it.groupId.isEmpty() && it.from == other && it.to == me && it.readBy.add(me) }.size
                Backend.json(200, "ok" to true, "marked" to marked)
            }
            else -> error(404, "${r.method} ${r.path} is not served")
        }
    }

    /** The first captain other than [me] whose profile matches every criterion given. */
    private fun search(body: JsonObject, me: String): Backend.Response {
        val name = body.str("captain_name").trim().lowercase()
        val vessel = body.str("vessel_name").trim().lowercase()
        fun reg(text: String) = text.lowercase().filter { it.isLetterOrDigit() }
        val registration = reg(body.str("registration"))
        if (name.isEmpty() && vessel.isEmpty() && registration.isEmpty())
            return Backend.json(200, "found" to false, "message" to "Upiši ime kapetana, ime plovila ili registraciju")
        val hit = Backend.profiles.values.filter { it.str("key").isNotBlank() && it.str("key") != me }.firstOrNull {
            (name.isEmpty() || name in it.str("captain_name").lowercase()) &&
                (vessel.isEmpty() || vessel in it.str("vessel_name").lowercase()) &&
                (registration.isEmpty() || registration == reg(it.str("vessel_reg")))
        } ?: return Backend.json(200, "found" to false, "message" to "Kapetan nije pronađen")
        return Backend.json(200, "found" to true, "message" to "Kapetan pronađen", "captain" to hit.str("captain_name"),
            "vessel" to hit.str("vessel_name"), "key" to hit.str("key"))
    }

    private fun post(body: JsonObject, from: String, to: String, groupId: String): String {
        val msg = Message(newId(), from, to, groupId, body.str("text"), body.str("category").ifBlank { "caskanje" },
            body.num("lat"), body.num("lon"), now())
        messages += msg
        return msg.id
    }

    /** A message as the app parses it, with the read marks seen from [me]. */
    private fun json(msg: Message, me: String) = JsonObject().apply {
        addProperty("id", msg.id); addProperty("from_key", msg.from); addProperty("to_key", msg.to); addProperty("group_id", msg.groupId)
        addProperty("sender_name", captain(msg.from)); addProperty("text", msg.text); addProperty("category", msg.category)
        addProperty("sender_lat", msg.lat); addProperty("sender_lon", msg.lon); addProperty("created", msg.created)
        addProperty("read_by_me", me in msg.readBy)
        addProperty("read_by_other", msg.readBy.any { it != me })
        addProperty("read_by_recipient", if (msg.groupId.isEmpty()) msg.to in msg.readBy else msg.readBy.isNotEmpty())
        add("reactions", reactions(msg))
    }

    private fun reactions(msg: Message) = JsonObject().apply {
        msg.reactions.forEach { (emoji, keys) -> add(emoji, JsonArray().apply { keys.forEach { add(it) } }) }
    }

    // ── Kanal 77 ──

    private fun role(g: Group, key: String) = when (key) {
        g.owner -> "owner"
        in g.members -> "member"
        in g.requests -> "pending"
        else -> ""
    }

    private fun json(g: Group, me: String) = JsonObject().apply {
        addProperty("id", g.id); addProperty("name", g.name); addProperty("description", g.description)
        addProperty("owner_key", g.owner); addProperty("owner_name", captain(g.owner)); addProperty("join_policy", g.joinPolicy)
        addProperty("member_count", g.members.size); addProperty("my_role", role(g, me))
    }

    private fun isContact(a: String, b: String) = contacts.any { it.status == "accepted" && ((it.from == a && it.to == b) || (it.from == b && it.to == a)) }

    /** Whether [key] may read and mark [msg]: a party to the direct message or a member of its group. */
    private fun party(msg: Message, key: String) =
        if (msg.groupId.isEmpty()) key == msg.to || key == msg.from else groups.find { it.id == msg.groupId }?.members?.contains(key) == true

    private fun kanal77(r: Backend.Request, s: List<String>): Backend.Response {
        val me = me(r)
        val m = r.method
        // Only a group's detail may be asked without a key.
        if (me.isBlank() && !(s.size == 2 && s[0] == "groups" && m == "GET")) return error(400, "license_key or key is required")
        return when {
            s == listOf("groups") && m == "GET" -> when (r.query["mode"]) {
                // Public: groups open to join requests whose owner is you or one of your contacts.
                "public" -> items(groups.filter { it.joinPolicy == "open_request" && (it.owner == me || isContact(me, it.owner)) }.map { json(it, me) })
                else -> items(groups.filter { me in it.members }.map { json(it, me) })
            }
            s == listOf("groups") && m == "POST" -> {
                val policy = r.body.str("join_policy").ifBlank { "invite_only" }
                when {
                    r.body.str("name").isBlank() -> error(400, "Naziv grupe je obavezan")
                    policy !in setOf("invite_only", "open_request") -> error(400, "join_policy must be invite_only or open_request")
                    else -> Group(newId(), r.body.str("name").trim(), r.body.str("description").trim(), me, policy)
                        .let { groups += it; Backend.json(200, json(it, me)) }
                }
            }
            s == listOf("pending-invites") && m == "GET" -> items(groups.filter { me in it.invites }.map { json(it, me) })
            s == listOf("unread-counts") && m == "GET" -> counts(groups.filter { me in it.members }.associate { g ->
                g.id to messages.count { it.groupId == g.id && it.from != me && me !in it.readBy }
            })
            s.size == 3 && s[0] == "messages" && m == "POST" -> {
                val msg = messages.find { it.id == s[1] } ?: return error(404, "Poruka ne postoji")
                if (!party(msg, me)) return error(403, "Poruka nije za tebe")
                when (s[2]) {
                    "read" -> { if (msg.from != me) msg.readBy += me; Backend.json(200, "ok" to true) }
                    "react" -> {
                        val emoji = r.body.str("emoji")
                        if (emoji.isBlank()) return error(400, "emoji is required")
                        // A second tap of the same emoji takes the reaction back.
                        val keys = msg.reactions.getOrPut(emoji) { mutableListOf() }
                        if (!keys.remove(me)) keys += me
                        if (keys.isEmpty()) msg.reactions.remove(emoji)
                        Backend.json(200, JsonObject().apply { addProperty("ok", true); add("reactions", reactions(msg)) })
                    }
                    else -> error(404, "${r.method} ${r.path} is not served")
                }
            }
            s.size in 2..3 && s[0] == "groups" -> {
                val g = groups.find { it.id == s[1] } ?: return error(404, "Grupa ne postoji")
                group(r, g, me, s.getOrNull(2))
            }
            else -> error(404, "${r.method} ${r.path} is not served")
        }
    }

    private fun group(r: Backend.Request, g: Group, me: String, action: String?): Backend.Response {
        val owner = g.owner == me
        val member = me in g.members
        return when ("${r.method} ${action.orEmpty()}") {
            "GET " -> Backend.json(200, json(g, me).apply {
                add("members", JsonArray().apply {
                    g.members.forEach { key ->
                        add(JsonObject().apply {
                            addProperty("key", key); addProperty("captain", captain(key))
                            addProperty("vessel", profile(key)?.str("vessel_name").orEmpty()); addProperty("role", role(g, key))
                        })
                    }
                })
            })
            "DELETE " -> if (!owner) error(403, "Samo vlasnik može obrisati grupu")
                else { groups -= g; messages.removeAll { it.groupId == g.id }; Backend.json(200, "ok" to true) }
            "POST request" -> when {
                member -> error(409, "Već si član ove grupe")
                // An invite already waiting for you makes the request a join.
                me in g.invites -> { g.invites -= me; g.members += me; Backend.json(200, "ok" to true, "message" to "Pridružio/la si se grupi") }
                g.joinPolicy != "open_request" -> error(403, "U ovu grupu se ulazi samo na poziv vlasnika")
                !g.requests.add(me) -> Backend.json(200, "ok" to true, "message" to "Zahtev je već poslat vlasniku grupe")
                else -> Backend.json(200, "ok" to true, "message" to "Zahtev poslat vlasniku grupe")
            }
            "POST respond" -> when {
                me !in g.invites -> error(404, "Nema pozivnice za ovu grupu")
                r.body["accept"]?.asBoolean == true -> { g.invites -= me; g.requests -= me; g.members += me; Backend.json(200, "ok" to true, "my_role" to "member") }
                else -> { g.invites -= me; Backend.json(200, "ok" to true, "my_role" to "") }
            }
            "GET messages" -> if (!member) error(403, "Nisi član ove grupe")
                else items(messages.filter { it.groupId == g.id }.map { json(it, me) })
            "POST messages" -> when {
                !member -> error(403, "Nisi član ove grupe")
                r.body.str("text").isBlank() -> error(400, "text is required")
                else -> Backend.json(200, "ok" to true, "id" to post(r.body, me, "", g.id))
            }
            "POST kick" -> {
                val target = r.body.str("member_key")
                when {
                    !owner -> error(403, "Samo vlasnik može izbaciti člana")
                    target == me -> error(400, "Vlasnik ne može izbaciti sebe")
                    // A waiting join request or invite is turned down the same way.
                    !(g.members.remove(target) or g.requests.remove(target) or g.invites.remove(target)) -> error(404, "Kapetan nije član grupe")
                    else -> Backend.json(200, "ok" to true)
                }
            }
            "POST invite" -> {
                val invitee = r.body.str("invitee_key")
                when {
                    !owner -> error(403, "Samo vlasnik može slati pozivnice")
                    invitee.isBlank() -> error(400, "invitee_key is required")
                    invitee in g.members -> error(409, "Kapetan je već član grupe")
                    profile(invitee) == null -> error(404, "Kapetan nije pronađen")
                    // Inviting someone who asked to join lets them in.
                    g.requests.remove(invitee) -> { g.members += invitee; Backend.json(200, "ok" to true, "joined" to true) }
                    !g.invites.add(invitee) -> error(409, "Pozivnica je već poslata")
                    else -> Backend.json(200, "ok" to true)
                }
            }
            "POST leave" -> when {
                owner -> error(400, "Vlasnik ne može napustiti grupu — obriši je")
                !member -> error(404, "Nisi član ove grupe")
                else -> { g.members -= me; Backend.json(200, "ok" to true) }
            }
            "POST mark-all-read" -> if (!member) error(403, "Nisi član ove grupe")
                else Backend.json(200, "ok" to true, "marked" to messages.filter { it.groupId == g.id && it.from != me && it.readBy.add(me) }.size)
            else -> error(404, "${r.method} ${r.path} is not served")
        }
    }
}
