// Stand-in for the RiverInfo report server (/api/ri/...), the help assistant (/api/help/...) and
// the Gemini text API that the voice officer calls, answered by Backend's listeners. RiverInfo keeps
// the reports and votes it is sent (merging a report into a near one of the same type, refusing a
// second vote by the same licence); help answers from its keyword list in stub-data.json and keeps
// each licence's history; the Gemini stand-in reads the captain's command and answers in the
// {"speech","action"} JSON that the voice officer's prompt asks for.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object CrewServices {
    /** RiverInfo reports; each also carries "reporter_key" and "voters". */
    private val reports = mutableListOf<JsonObject>()
    private var seeded = false
    val helpHistory = ConcurrentHashMap<String, MutableList<JsonObject>>()

    fun route(r: Backend.Request, data: JsonObject): Backend.Response? {
        val p = r.path
        return when {
            p.startsWith("/api/ri/") -> {
                val key = r.headers["x-license-key"].orEmpty()
                if (key.isBlank()) Backend.json(401, "error" to "X-License-Key is required")
                else synchronized(reports) { riverInfo(r, key, data["ri"].asJsonObject) }
            }
            p == "/api/help/ask" -> helpAsk(r.body, data)
            p == "/api/help/history" -> {
                val items = helpHistory[r.query["license_key"].orEmpty()].orEmpty()
                val limit = r.query["limit"]?.toIntOrNull() ?: 50
                // toString keeps a stored item's JSON null fields, as the server sends them
                Backend.Response(200, JsonObject().apply { add("items", JsonArray().apply { synchronized(items) { items.takeLast(limit).forEach { add(it) } } }) }.toString().toByteArray())
            }
            r.host == "generativelanguage.googleapis.com" && p.endsWith(":generateContent") -> gemini(r, data)
            else -> null
        }
    }

    private fun iso(at: Instant) = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(at.atOffset(ZoneOffset.UTC))

    private fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double) = RiverServices.distanceKm(lat1, lon1, lat2, lon2) * 1000

    // ── RiverInfo ──

    private fun newReport(type: JsonObject, fields: JsonObject, reporterKey: String): JsonObject {
        val now = Instant.now()
        return JsonObject().apply {
            addProperty("id", fields.str("id").ifBlank { "ri-" + UUID.randomUUID().toString().take(8) })
            addProperty("type_id", type.str("id"))
            addProperty("lat", fields.num("lat")); addProperty("lng", fields.num("lng"))
            addProperty("description", fields.str("description")); addProperty("source", fields.str("source").ifBlank { "touch" })
            addProperty("reported_at", iso(now))
            addProperty("expires_at", iso(now.plusSeconds(type.num("default_ttl_minutes").toLong() * 60)))
            addProperty("confirmed_count", fields.get("confirmed_count")?.asInt ?: 0); addProperty("denied_count", 0)
            addProperty("status", "active")
            addProperty("reporter_id", fields.str("reporter_id").ifBlank { reporterKey.take(4) + "…" })
            addProperty("reporter_name", fields.str("reporter_name").ifBlank { fields.str("captain_name") })
            addProperty("reporter_vessel", fields.str("reporter_vessel").ifBlank { fields.str("vessel_name") })
            addProperty("reporter_key", reporterKey)
            add("voters", JsonArray())
        }
    }

    private fun riverInfo(r: Backend.Request, key: String, ri: JsonObject): Backend.Response {
        val types = ri.getAsJsonArray("report_types").map { it.asJsonObject }
        if (!seeded) {
            ri.getAsJsonArray("standing_reports").map { it.asJsonObject }.forEach { seed ->
                types.find { it.str("id") == seed.str("type_id") }?.let { reports += newReport(it, seed, "admin") }
            }
            seeded = true
        }
        val p = r.path
        val now = Instant.now()
        fun live() = reports.filter { Instant.parse(it.str("expires_at")).isAfter(now) }
        return when {
            p == "/api/ri/config/version" -> Backend.json(200, "version" to ri.str("version"))
            p == "/api/ri/config" -> Backend.json(200, JsonObject().apply { add("config", ri["config"]); add("report_types", ri["report_types"]) })
            p == "/api/ri/reports/nearby" -> {
                val lat = r.query["lat"]?.toDoubleOrNull() ?: return Backend.json(400, "error" to "lat is required")
                val lng = r.query["lng"]?.toDoubleOrNull() ?: return Backend.json(400, "error" to "lng is required")
                val radiusM = (r.query["radius_km"]?.toDoubleOrNull() ?: 50.0) * 1000
                val shown = live().mapNotNull { report ->
                    val type = types.find { it.str("id") == report.str("type_id") } ?: return@mapNotNull null
                    val d = distanceM(lat, lng, report.num("lat"), report.num("lng"))
                    if (d > radiusM || report["confirmed_count"].asInt < type["min_confirmations_to_show"].asInt) null
                    else report.deepCopy().apply { remove("reporter_key"); remove("voters"); addProperty("distance_m", d.toInt()) }
                }.sortedBy { it["distance_m"].asInt }
                Backend.json(200, JsonObject().apply { add("reports", JsonArray().apply { shown.forEach { add(it) } }) })
            }
            p == "/api/ri/reports" && r.method == "POST" -> {
                val type = types.find { it.str("id") == r.body.str("type_id") && it["active"].asBoolean }
                    ?: return Backend.json(400, "error" to "unknown report type")
                val near = live().find {
                    it.str("type_id") == type.str("id") &&
                        distanceM(r.body.num("lat"), r.body.num("lng"), it.num("lat"), it.num("lng")) <= type.num("alert_radius_m")
                }
                when {
                    near == null -> newReport(type, r.body, key).let { reports += it; Backend.json(201, "id" to it.str("id")) }
                    near.str("reporter_key") == key || near.getAsJsonArray("voters").any { it.asString == key } ->
                        Backend.json(200, "id" to near.str("id"), "already_confirmed" to true)
                    else -> {
                        vote(near, key, "confirm")
                        Backend.json(200, "id" to near.str("id"), "merged" to true, "confirmed_count" to near["confirmed_count"].asInt)
                    }
                }
            }
            p.startsWith("/api/ri/reports/") && p.endsWith("/confirm") -> {
                val report = reports.find { it.str("id") == p.removePrefix("/api/ri/reports/").removeSuffix("/confirm") }
                    ?: return Backend.json(404, "error" to "no such report")
                if (report.str("reporter_key") == key || report.getAsJsonArray("voters").any { it.asString == key })
                    return Backend.json(409, "error" to "already voted")
                vote(report, key, r.body.str("vote").ifBlank { "confirm" })
                Backend.json(200, "ok" to true, "confirmed_count" to report["confirmed_count"].asInt,
                    "denied_count" to report["denied_count"].asInt, "status" to report.str("status"))
            }
            else -> Backend.json(404, "error" to "${r.method} $p is not served")
        }
    }

    private fun vote(report: JsonObject, key: String, vote: String) {
        report.getAsJsonArray("voters").add(key)
        val field = if (vote == "deny") "denied_count" else "confirmed_count"
        report.addProperty(field, report[field].asInt + 1)
        val confirmed = report["confirmed_count"].asInt
        val denied = report["denied_count"].asInt
        report.addProperty("status", when { denied > confirmed -> "disputed"; confirmed >= 2 -> "confirmed"; else -> "active" })
    }

    // ── Help assistant ──

    private fun helpAsk(body: JsonObject, data: JsonObject): Backend.Response {
        val key = body.str("license_key")
        val question = body.str("message_text").trim()
        if (key.isBlank() || question.isBlank()) return Backend.json(400, "error" to "license_key and message_text are required")
        val lower = question.lowercase()
        val answer = data.getAsJsonArray("help_answers").map { it.asJsonObject }
            .firstOrNull { entry -> entry.getAsJsonArray("keywords").any { it.asString in lower } }
            ?.str("answer") ?: data.str("help_fallback")
        val history = helpHistory.getOrPut(key) { mutableListOf() }
        fun message(role: String, text: String, voice: Boolean) = JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString().take(12)); addProperty("role", role)
            addProperty("message_text", text); addProperty("is_voice", voice); addProperty("created_at", Instant.now().toString())
        }
        synchronized(history) {
            history += message("user", question, body["is_voice"]?.asBoolean ?: false)
            history += message("assistant", answer, false)
        }
        return Backend.json(200, "answer" to answer)
    }

    // ── Gemini (voice officer) ──

    private val startWords = listOf("uključi", "ukljuci", "pokreni", "upali", "započni", "zapocni", "kreni")
    private val stopWords = listOf("isključi", "iskljuci", "ugasi", "zaustavi", "završi", "zavrsi", "prekini", "otkaži", "otkazi")

    private fun gemini(r: Backend.Request, data: JsonObject): Backend.Response {
        if (r.query["key"] != data["system_config"].asJsonObject.str("gemini_api_key"))
            return Backend.json(401, JsonParser.parseString("""{"error":{"code":401,"message":"API key not valid","status":"UNAUTHENTICATED"}}"""))
        // Only the text of the first part of the first content is read. The Gemini API takes every
        // turn and part of contents into account, but here later turns, other parts and any
        // generationConfig go unread.
        val command = r.body.getAsJsonArray("contents")?.firstOrNull()?.asJsonObject?.getAsJsonArray("parts")
            ?.firstOrNull()?.asJsonObject?.str("text").orEmpty()
        val system = r.body.getAsJsonObject("system_instruction")?.getAsJsonArray("parts")?.firstOrNull()?.asJsonObject?.str("text").orEmpty()
        val address = Regex("""kapetanu kao "([^"]+)"""").find(system)?.groupValues?.get(1) ?: "Kapetane"
        val low = command.lowercase()
        val starts = startWords.any { it in low }
        val stops = stopWords.any { it in low }
        val route = Regex("""rut[ua]\s+(.+)$""").find(command.trim())?.groupValues?.get(1)?.trim()
        // The answer comes from fixed keyword checks on the command, not from a model, so the same
        // command and system text always give the same speech and action. The system instruction
        // is used only for the form of address and the depth reading.
        val (speech, action) = when {
            "sonar" in low && stops -> "Isključujem sonar, $address." to "STOP_SONAR"
            "sonar" in low && starts -> "Uključujem sonar, $address." to "START_SONAR"
            "plovidb" in low && stops -> "Završavam plovidbu, $address." to "STOP_VOYAGE"
            "plovidb" in low && starts -> "Počinjem plovidbu, $address." to "START_VOYAGE"
            "rut" in low && stops -> "Otkazujem rutu, $address." to "STOP_ROUTE"
            "rut" in low && route != null -> "Učitavam rutu $route, $address." to "LOAD_ROUTE:$route"
            "poruk" in low && ("čitaj" in low || "citaj" in low) -> "Čitam poruke." to "READ_MESSAGES"
            "prompt" in low -> "Preuzimam novi prompt, $address." to "RELOAD_CONFIG"
            "dubin" in low -> (Regex("""Dubina: ([\d.,]+) m""").find(system)?.let { "Dubina je ${it.groupValues[1]} metara, $address." }
                ?: "Sonar trenutno ne meri dubinu, $address.") to "NONE"
            else -> "$address, to nije za ovaj kanal. Hajde na posao!" to "NONE"
        }
        val text = JsonObject().apply { addProperty("speech", speech); addProperty("action", action) }.toString()
        return Backend.json(200, JsonObject().apply {
            add("candidates", JsonArray().apply {
                add(JsonObject().apply {
                    add("content", JsonObject().apply {
                        addProperty("role", "model")
                        add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", text) }) })
                    })
                    addProperty("finishReason", "STOP")
                })
            })
        })
    }
}
