// Stand-in for the app's servers, run in-process by the tests and by the start command: licence
// (always refuses), device profiles, FCM token registration, system/theme config, build channels,
// versions and APK downloads, changelog, cloud backup, PocketBase-style collections, device logs and
// log config, feedback, crash and error collection; RiverServices.kt adds the river, weather and
// chart servers, CrewServices.kt RiverInfo, help and the voice officer's Gemini API,
// MessengerServices.kt the messenger (private channel and Kanal 77). One handler
// answers HTTPS on 127.0.0.1:443 for every host name in stubs/hosts and on 127.0.0.1:8083/8094
// for the LAN fallbacks. It keeps what it is sent and answers from it; what
// nothing sends comes from stub-data.json.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Backend {
    class Request(val method: String, val host: String, val path: String, val query: Map<String, String>, val body: JsonObject,
                  val headers: Map<String, String> = emptyMap())
    class Response(val status: Int, val body: ByteArray, val type: String = "application/json")

    private val gson = Gson()
    internal val data: JsonObject = JsonParser.parseReader(
        Backend::class.java.getResourceAsStream("/stub-data.json")!!.reader()).asJsonObject

    /** Every request served, as "METHOD host path?query", oldest first. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    /** Host names whose requests fail with 503, so a test can make the public server fail. */
    val failingHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** PocketBase-style collections: name → records, each with id, created and updated. */
    val collections = ConcurrentHashMap<String, MutableList<JsonObject>>()
    val profiles = ConcurrentHashMap<String, JsonObject>()
    val fcmTokens = ConcurrentHashMap<String, String>()
    val backups = ConcurrentHashMap<String, JsonObject>()
    val deviceLogs = ConcurrentHashMap<String, MutableList<JsonObject>>()
    val flushDone: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val feedback = mutableListOf<JsonObject>()
    val crashReports = mutableListOf<JsonObject>()

    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val keys = KeyStore.getInstance("PKCS12")
        val password = System.getProperty("stubs.keystore.password", "changeit").toCharArray()
        FileInputStream(System.getProperty("stubs.keystore")).use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        for (port in listOf(443, 8083, 8094)) {
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { httpsConfigurator = HttpsConfigurator(tls) }
            server.createContext("/") { exchange -> exchange.use { serve(it) } }
            server.executor = Executors.newCachedThreadPool()
            server.start()
        }
        started = true
    }

    private fun serve(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: JsonObject()
        val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
        val request = Request(exchange.requestMethod, host, uri.rawPath, query(uri.rawQuery), body, headers)
        requests += "${request.method} $host ${uri.rawPath}" + (uri.rawQuery?.let { "?$it" } ?: "")
        val response = if (host in failingHosts) json(503, "error" to "unavailable")
            else runCatching { route(request) }.getOrElse { json(500, "error" to it.toString()) }
        exchange.responseHeaders.add("Content-Type", response.type)
        exchange.sendResponseHeaders(response.status, if (response.status == 204) -1 else response.body.size.toLong())
        if (response.status != 204) exchange.responseBody.write(response.body)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    fun json(status: Int, vararg fields: Pair<String, Any?>): Response = Response(status, gson.toJson(mapOf(*fields)).toByteArray())
    fun json(status: Int, element: JsonElement): Response = Response(status, gson.toJson(element).toByteArray())

    private fun route(r: Request): Response {
        val p = r.path
        val m = r.method
        RiverServices.route(r, data)?.let { return it }
        CrewServices.route(r, data)?.let { return it }
        MessengerServices.route(r, data)?.let { return it }
        return when {
            // ── Licence: this stand-in never grants one ──
            p.endsWith("/api/rp/validate-key") -> json(200, "valid" to false, "error" to "Ključ nije važeći")
            p.endsWith("/api/rp/request-free-license") -> json(200, "success" to false, "error" to "Besplatne licence nisu dostupne")
            // ── Device profile and FCM token ──
            p.endsWith("/api/rp/update-profile") -> {
                val device = r.body.str("device_id")
                if (device.isBlank() || r.body.str("key").isBlank()) json(400, "error" to "key and device_id are required")
                else { profiles[device] = r.body; json(200, "ok" to true) }
            }
            p.endsWith("/api/rp/lookup-by-device") -> profiles[r.query["device_id"]]?.let {
                json(200, "found" to true, "captain_name" to it.str("captain_name"), "vessel_name" to it.str("vessel_name"),
                    "vessel_reg" to it.str("vessel_reg"), "boat_length_m" to it.get("boat_length_m")?.asDouble,
                    "engine_power_kw" to it.get("engine_power_kw")?.asInt, "license_key" to it.str("key"))
            } ?: json(200, "found" to false)
            p.endsWith("/api/rp/register-fcm") -> {
                val license = r.body.str("license_id")
                val token = r.body.str("fcm_token")
                if (license.isBlank() || token.isBlank()) json(400, "error" to "license_id and fcm_token are required")
                else { fcmTokens[license] = token; json(200, "ok" to true) }
            }
            // ── Config the server owns ──
            p == "/admin-config/system-config" -> json(200, data["system_config"])
            p == "/admin-config/demo-location" -> json(200, data["demo_location"])
            p == "/api/theme-config" -> json(200, data["theme_config"])
            p == "/api/build-channels" -> json(200, data["build_channels"])
            p == "/changelog.json" -> json(200, data["changelog"])
            p == "/api/version.json" -> json(200, data["versions"].asJsonObject["main"])
            p.startsWith("/api/version-") && p.endsWith(".json") ->
                data["versions"].asJsonObject[p.removePrefix("/api/version-").removeSuffix(".json")]?.let { json(200, it) }
                    ?: json(404, "error" to "no such channel")
            p.startsWith("/apk/") && p.endsWith(".apk") -> apk(p.removePrefix("/apk/"))
            // ── Cloud backup ──
            p.endsWith("/api/rp/backup/push") -> {
                val key = r.body.str("license_key")
                if (key.isBlank()) json(400, "ok" to false, "error" to "license_key is required")
                else { backups[key] = r.body.deepCopy().apply { addProperty("updated_ms", System.currentTimeMillis()) }; json(200, "ok" to true) }
            }
            p.endsWith("/api/rp/backup/check") -> backups[r.query["key"]]?.let { json(200, "ok" to true, "updated_ms" to it["updated_ms"].asLong) }
                ?: json(200, "ok" to false)
            p.endsWith("/api/rp/backup/pull") -> backups[r.body.str("license_key")]?.let { json(200, it.deepCopy().apply { addProperty("ok", true) }) }
                ?: json(200, "ok" to false, "error" to "no backup")
            // ── PocketBase-style collections ──
            p.contains("/api/collections/") -> collection(r)
            // ── Device logs ──
            p == "/api/device-logs" -> {
                val entries = r.body.getAsJsonArray("entries")
                val device = r.body.str("device_id")
                if (entries == null || device.isBlank()) json(400, "error" to "device_id and entries are required")
                else {
                    deviceLogs.getOrPut(device) { mutableListOf() }.addAll(entries.map { it.asJsonObject })
                    json(200, "ok" to true, "stored" to entries.size())
                }
            }
            p.startsWith("/api/log-config/") -> json(200, data["log_config"].asJsonObject.deepCopy().apply {
                addProperty("flush_requested", get("flush_requested").asBoolean && p.removePrefix("/api/log-config/") !in flushDone)
            })
            p.startsWith("/api/log-flush/") && p.endsWith("/done") -> {
                flushDone += p.removePrefix("/api/log-flush/").removeSuffix("/done")
                json(200, "ok" to true)
            }
            // ── Feedback, crashes, errors ──
            p == "/api/feedback" -> feedback(r.body)
            p == "/api/crash-logs" || p == "/api/collect-error" -> {
                synchronized(crashReports) { crashReports += r.body }
                json(200, "ok" to true)
            }
            else -> json(404, "error" to "$m $p is not served")
        }
    }

    /** A download of [name]: apk_size_bytes of content that depends on the name, with its length. */
    private fun apk(name: String): Response {
        val size = data["apk_size_bytes"].asInt
        val seed = name.hashCode()
        return Response(200, ByteArray(size) { ((it * 31 + seed) and 0xFF).toByte() }, "application/vnd.android.package-archive")
    }

    private fun feedback(body: JsonObject): Response {
        val text = body.str("message_text")
        if (text.isBlank()) return json(400, "error" to "message_text is required")
        synchronized(feedback) { feedback += body }
        val lower = text.lowercase()
        val bug = listOf("ne radi", "greška", "kvar", "pada", "zaglav", "crash").any { it in lower }
        val idea = listOf("predlog", "bilo bi", "dodaj", "želim").any { it in lower }
        val urgent = "hitno" in lower
        return json(200,
            "priority" to (if (bug) 2 else 1) + (if (urgent) 1 else 0),
            "category" to if (bug) "bug" else if (idea) "predlog" else "ostalo",
            "summary" to text.substringBefore('.').trim().take(80))
    }

    // PocketBase: POST/GET …/collections/{name}/records, PATCH/DELETE/GET …/records/{id}.
    private val recordPath = Regex(""".*/api/collections/(\w+)/records(?:/(\w+))?""")
    private val filterTerm = Regex("""(\w+)\s*=\s*'((?:\\.|[^'])*)'""")

    private fun collection(r: Request): Response {
        val match = recordPath.matchEntire(r.path) ?: return json(404, "error" to "not a collection path")
        val records = collections.getOrPut(match.groupValues[1]) { mutableListOf() }
        val id = match.groupValues[2]
        synchronized(records) {
            if (id.isNotEmpty()) {
                val record = records.find { it.str("id") == id } ?: return json(404, "message" to "The requested resource wasn't found.")
                return when (r.method) {
                    "PATCH" -> { r.body.entrySet().forEach { (k, v) -> if (k != "id") record.add(k, v) }; record.addProperty("updated", now()); json(200, record) }
                    "DELETE" -> { records.remove(record); Response(204, ByteArray(0)) }
                    else -> json(200, record)
                }
            }
            if (r.method == "POST") {
                val record = r.body.deepCopy().apply {
                    addProperty("id", UUID.randomUUID().toString().replace("-", "").take(15))
                    addProperty("created", now()); addProperty("updated", now())
                }
                records += record
                return json(200, record)
            }
            // Unlike PocketBase, whose filters also take operators such as !=, ~, || and
            // double-quoted values, this stub reads only terms of the form field = 'value' and
            // keeps records that match all of them as text. Any other term is passed over without
            // effect.
            val wanted = filterTerm.findAll(r.query["filter"].orEmpty())
                .map { it.groupValues[1] to it.groupValues[2].replace("\\'", "'").replace("\\\\", "\\") }.toList()
            var found = records.filter { rec -> wanted.all { (k, v) -> rec.str(k) == v } }
            // PocketBase takes a comma-separated list of sort fields. Here everything after an
            // optional leading "-" is a single field name, and its values are compared as numbers,
            // with absent or non-primitive values counted as 0.
            r.query["sort"]?.takeIf { it.isNotBlank() }?.let { sort ->
                val field = sort.removePrefix("-")
                found = found.sortedBy { it.get(field)?.takeIf { v -> v.isJsonPrimitive }?.asDouble ?: 0.0 }
                if (sort.startsWith("-")) found = found.reversed()
            }
            // This stub always answers with page 1, and it has no totalPages field, which
            // PocketBase's list answer carries.
            val perPage = r.query["perPage"]?.toIntOrNull() ?: 30
            val fields = r.query["fields"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            val items = JsonArray().apply {
                found.take(perPage).forEach { rec -> add(if (fields == null) rec else JsonObject().apply { fields.forEach { f -> rec.get(f)?.let { v -> add(f, v) } } }) }
            }
            return json(200, JsonObject().apply {
                addProperty("page", 1); addProperty("perPage", perPage); addProperty("totalItems", found.size); add("items", items)
            })
        }
    }

    private fun now(): String = java.time.Instant.now().toString().replace('T', ' ')
}

/** A primitive field as text, "" when absent; shared by the stand-in's routes. */
internal fun JsonObject.str(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

internal fun JsonObject.num(name: String): Double = get(name)?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0
