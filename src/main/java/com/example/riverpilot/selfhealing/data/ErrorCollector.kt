/*
 * Reports app errors, retries and slow or failed HTTP calls to a remote collection endpoint as
 * JSON, with no SDK involved. Each public reporting method picks a category, severity and message
 * and passes them to send. send drops repeats of the same category and operation within five
 * minutes, then posts in the background to the VPS URL and, if that fails, to the LAN URL. The
 * interceptor from createInterceptor watches another OkHttpClient's traffic and feeds
 * networkError, authError and performanceWarning. init should run first, because send reads the
 * cached appVersion and deviceInfo.
 */
package com.example.riverpilot.selfhealing.data

import android.content.Context
import android.os.Build
import android.util.Log

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject
import com.example.riverpilot.data.EndpointConfig

/**
 * ErrorCollector — Android Centralizovani sakupljanjer grešaka
 *
 * Šalje greške direktno na VPS (/api/collect-error) bez Firebase SDK-a.
 * Koristi OkHttp.
 *
 * Korišćenje:
 *   ErrorCollector.networkError("getVessels", url, exception)
 *   ErrorCollector.authError("/api/config", 401)
 *   ErrorCollector.retrySuccess("fetchWl", attempt = 3, durationMs = 2500L)
 *
 * Inicijalizacija (u Application.onCreate ili MainActivity.onCreate):
 *   ErrorCollector.init(this)
 */
object ErrorCollector {

    private const val TAG = "ErrorCollector"

    // Prvo probaj VPS, pa lokalni
    private const val COLLECT_URL = "https://collector.example/api/collect-error"
    /**
     * The LAN URL is built from EndpointConfig.LAN_HOST when the object is first used. It is only
     * tried after COLLECT_URL has thrown or returned a non-2xx status.
     */
    private val COLLECT_URL_LOCAL = "https://${EndpointConfig.LAN_HOST}:8083/api/collect-error"

    // Deduplication: nema spam za istu grešku < 5 minuta
    private const val DEDUP_MS = 5 * 60 * 1000L

    // Performance threshold-i
    private const val PERF_WARN_MS = 5_000L
    /**
     * Only decides severity in performanceWarning: a duration over 15000 ms is "error", and
     * anything up to it is "warning", whatever thresholdMs is passed.
     */
    private const val PERF_CRIT_MS = 15_000L

    /**
     * Every upload runs here on the IO dispatcher, so reporting methods return at once and can be
     * called from the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Maps "CATEGORY|operation" to the millis of the last report that was let through. It is
     * concurrent because reports can come from any thread, including OkHttp's interceptor threads.
     */
    private val dedupCache = ConcurrentHashMap<String, Long>()

    /**
     * Built on the first upload. This client has no interceptor from createInterceptor, so uploads
     * that fail are not reported again. With 10 s connect and 15 s read timeouts, one URL attempt
     * can take about 25 s before the next URL is tried.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    // ── Inicijalizacija ───────────────────────────────────────────────────────

    // Cached system info (ne menja se tokom sesije)
    private var appVersion: String = ""
    /**
     * Until init runs, both cached strings keep their initial values, and those values go out in
     * app_version and metadata.device.
     */
    private var deviceInfo: String = ""

    /**
     * Inicijalizuj u Activity.onCreate.
     * Komunikacija direktno na VPS /api/collect-error — nema Firebase zavisnosti.
     */
    fun init(@Suppress("UNUSED_PARAMETER") context: Context) {
        // The context is never read. init only fills the two cached strings and logs.
        appVersion = "2.0.0 (Build 363)"
        deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}"
        Log.i(TAG, "ErrorCollector inicijalizovan — $appVersion")
    }

    // ── Javni API ─────────────────────────────────────────────────────────────

    /** NETWORK_ERROR — DNS, timeout, SSL, connection refused */
    fun networkError(
        operation: String,
        endpoint: String,
        error: Throwable,
        metadata: Map<String, Any> = emptyMap(),
        sourceComponent: String = ""
    ) {
        // The exception type decides the message prefix and the severity. Timeouts and refused
        // connections are "warning", while DNS, SSL and other failures are "error". For example, a
        // SocketTimeoutException gives "Timeout: …" with severity warning.
        val (msg, severity) = when (error) {
            is UnknownHostException -> "DNS greška: ${error.message}" to "error"
            is SocketTimeoutException -> "Timeout: ${error.message}" to "warning"
            is SSLException -> "SSL/TLS greška: ${error.message}" to "error"
            is ConnectException -> "Konekcija odbijena: ${error.message}" to "warning"
            else -> "Mrežna greška: ${error.message}" to "error"
        }
        send(
            category = Category.NETWORK_ERROR,
            severity = severity,
            operation = operation,
            message = msg,
            exception = error.javaClass.name,
            stacktrace = error.stackTraceToString().take(1500),
            endpoint = endpoint,
            metadata = metadata,
            sourceComponent = sourceComponent
        )
    }

    /** APPLICATION_EXCEPTION — NPE, IllegalArgument, OOM i ostali crashevi */
    fun exception(
        throwable: Throwable,
        operation: String,
        metadata: Map<String, Any> = emptyMap(),
        sourceComponent: String = ""
    ) {
        // OutOfMemoryError is already an Error, so the two branches give the same result. Any
        // Error is "critical", and any Exception is "error".
        val severity = when (throwable) {
            is OutOfMemoryError -> "critical"
            is Error -> "critical"
            else -> "error"
        }
        send(
            category = Category.APPLICATION_EXCEPTION,
            severity = severity,
            operation = operation,
            message = throwable.message ?: throwable.javaClass.simpleName,
            exception = throwable.javaClass.name,
            stacktrace = throwable.stackTraceToString().take(2000),
            metadata = metadata,
            sourceComponent = sourceComponent
        )
    }

    /** API_SCHEMA_ERROR — nedostaju polja, promenjen JSON format, neočekivani tip */
    fun schemaError(
        endpoint: String,
        message: String,
        metadata: Map<String, Any> = emptyMap(),
        sourceComponent: String = ""
    ) {
        // The endpoint doubles as the operation, so dedup groups schema errors per endpoint.
        send(
            category = Category.API_SCHEMA_ERROR,
            severity = "warning",
            operation = endpoint,
            message = message,
            endpoint = endpoint,
            metadata = metadata,
            sourceComponent = sourceComponent
        )
    }

    /** UNEXPECTED_STATE — logička greška, nemoguć state u business logici */
    fun unexpectedState(
        operation: String,
        message: String,
        metadata: Map<String, Any> = emptyMap(),
        sourceComponent: String = ""
    ) {
        send(
            category = Category.UNEXPECTED_STATE,
            severity = "error",
            operation = operation,
            message = message,
            metadata = metadata,
            sourceComponent = sourceComponent
        )
    }

    /** RETRY_EVENT — uspešno posle ponovljenih pokušaja */
    fun retrySuccess(
        operation: String,
        attempt: Int,
        durationMs: Long,
        sourceComponent: String = ""
    ) {
        // No endpoint or metadata goes into this payload. It carries only attempt and duration_ms
        // besides the common fields.
        send(
            category = Category.RETRY_EVENT,
            severity = "info",
            operation = operation,
            message = "Uspesno na pokusaju $attempt (${durationMs}ms)",
            attempt = attempt,
            durationMs = durationMs,
            sourceComponent = sourceComponent
        )
    }

    /** PERFORMANCE_WARNING — spor odgovor servera */
    fun performanceWarning(
        operation: String,
        durationMs: Long,
        thresholdMs: Long = PERF_WARN_MS,
        endpoint: String = "",
        sourceComponent: String = ""
    ) {
        // The operation string is the dedup key, so a second slow call to the same operation
        // within five minutes is dropped even if it is slower.
        val severity = if (durationMs > PERF_CRIT_MS) "error" else "warning"
        send(
            category = Category.PERFORMANCE_WARNING,
            severity = severity,
            operation = operation,
            message = "Sporo: ${durationMs}ms (prag: ${thresholdMs}ms)",
            endpoint = endpoint,
            durationMs = durationMs,
            thresholdMs = thresholdMs,
            sourceComponent = sourceComponent
        )
    }

    /** AUTH_ERROR — 401, 403, 429, nevažeći token */
    fun authError(
        endpoint: String,
        httpStatus: Int,
        message: String = "",
        sourceComponent: String = ""
    ) {
        // The message parameter is used only for statuses other than 401, 403 and 429. For
        // example, 500 with a blank message gives "Auth greška 500".
        val msg = when (httpStatus) {
            401 -> "Nevažeći token/JWT"
            403 -> "Zabranjen pristup"
            429 -> "Rate limit prekoračen"
            else -> message.ifBlank { "Auth greška $httpStatus" }
        }
        send(
            category = Category.AUTH_ERROR,
            severity = "error",
            operation = endpoint,
            message = msg,
            endpoint = endpoint,
            httpStatus = httpStatus,
            sourceComponent = sourceComponent
        )
    }

    /** EXTERNAL_SERVICE_ERROR — greške eksternih servisa */
    fun externalServiceError(
        service: String,
        message: String,
        metadata: Map<String, Any> = emptyMap(),
        sourceComponent: String = ""
    ) {
        send(
            category = Category.EXTERNAL_SERVICE_ERROR,
            severity = "error",
            operation = service,
            message = message,
            metadata = metadata,
            sourceComponent = sourceComponent
        )
    }

    // ── OkHttp Interceptor (primarni izvor NETWORK_ERROR) ─────────────────────

    /**
     * Interceptor koji automatski hvata:
     * - NETWORK_ERROR (IOException)
     * - AUTH_ERROR (401, 403, 429)
     * - PERFORMANCE_WARNING (response > 5s)
     *
     * Dodaj u OkHttpClient.Builder:
     * .addInterceptor(ErrorCollector.createInterceptor())
     */
    fun createInterceptor(): Interceptor = object : Interceptor {
        // Runs for every call on a client that has this interceptor. It reports, but never changes
        // the request or response.
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val host = request.url.host
            val endpoint = request.url.encodedPath
            val method = request.method
            // Timing starts before the local-host check, but local hosts return before any
            // measurement or reporting.
            val start = System.currentTimeMillis()

            // Ne šalji greške za lokalne servere
            if (isLocalHost(host)) {
                // Calls to private or loopback hosts pass through untouched, with no network, auth
                // or timing reports.
                return chain.proceed(request)
            }

            // Mapiraj endpoint na tačnu Android klasu
            val sourceComp = endpointToComponent(endpoint)

            val response: Response
            try {
                response = chain.proceed(request)
            } catch (e: IOException) {
                // The failure is reported and then rethrown, so the caller still sees the
                // IOException. The operation is "METHOD path", e.g. "GET /api/vessels".
                networkError("$method $endpoint", endpoint, e, sourceComponent = sourceComp)
                throw e
            }

            // This measures only until proceed returns the response. Reading the body afterwards
            // is not included.
            val duration = System.currentTimeMillis() - start
            val status = response.code

            when (status) {
                // Only these three statuses are reported. Other 4xx or 5xx responses pass through
                // silently.
                401, 403, 429 -> authError(endpoint, status, sourceComponent = sourceComp)
            }

            if (duration > PERF_WARN_MS) {
                // This is called only when duration is over 5000 ms. Over 15000 ms it is reported
                // as "error" inside performanceWarning.
                performanceWarning("$method $endpoint", duration, PERF_WARN_MS, endpoint, sourceComp)
            }
            return response
        }
    }

    /**
     * Mapira "/api/..." endpoint → tačna Android klasa koja ga poziva.
     */
    private fun endpointToComponent(endpoint: String): String = when {
        // The first matching branch wins. Most branches match a path prefix, and the last three
        // match anywhere in the path. For example, "/api/vessels/12" gives "HmsRepository". An
        // unmatched path gives "", which send leaves out of the payload.
        endpoint.startsWith("/api/river-data") -> "HmsRepository"
        endpoint.startsWith("/api/vessels") -> "HmsRepository"
        endpoint.startsWith("/api/ienc") -> "IencRepository"
        endpoint.startsWith("/api/ri/") -> "RiRepository"
        endpoint.startsWith("/api/kanal77") -> "CommsRepository"
        endpoint.startsWith("/api/pk/") -> "CommsRepository"
        endpoint.startsWith("/api/collect-error") -> "ErrorCollector"
        endpoint.startsWith("/api/crash-logs") -> "CrashHandler"
        endpoint.startsWith("/api/rp/") -> "AppRepository"
        endpoint.contains("/collections/vessel_state") -> "AppRepository"
        endpoint.contains("/collections/license_keys") -> "AppRepository"
        endpoint.contains("/collections/_superusers") -> "AppRepository"
        else -> ""
    }

    private fun isLocalHost(host: String): Boolean =
        host.startsWith("192.168.") ||
        host.startsWith("10.") ||
        host.startsWith("172.16.") ||
        host.startsWith("172.17.") ||
        host.startsWith("172.18.") ||
        host.startsWith("172.19.") ||
        // 172.20.x – 172.31.x (privatni opseg)
        (20..29).any { host.startsWith("172.$it.") } ||
        host.startsWith("172.30.") ||
        host.startsWith("172.31.") ||
        host == "localhost" ||
        host == "127.0.0.1"

    // ── Interni pomoćnici ─────────────────────────────────────────────────────

    /**
     * Proveri dedup keš. Ključ = kategorija + operacija.
     * Vraća true ako je duplikat (preskoči slanje).
     */
    private fun isDuplicate(category: Category, operation: String): Boolean {
        // Different operations in the same category are tracked separately. For example,
        // "NETWORK_ERROR|GET /api/vessels" and "NETWORK_ERROR|GET /api/ienc" each get their own
        // five-minute window.
        val key = "${category.name}|$operation"
        val now = System.currentTimeMillis()
        val last = dedupCache[key]
        if (last != null && now - last < DEDUP_MS) return true
        // The timestamp is stored before any upload is tried, so a report whose upload later fails
        // still blocks repeats for five minutes.
        dedupCache[key] = now
        // Čisti stare unose kad keš pređe 200 unosa
        if (dedupCache.size > 200) {
            // Pruning starts only once the map passes 200 keys, and it removes only entries older
            // than the window. Entries still inside the window stay, so the map can remain above
            // 200.
            dedupCache.entries.removeIf { now - it.value > DEDUP_MS }
        }
        return false
    }

    private fun send(
        category: Category,
        severity: String,
        operation: String,
        message: String,
        exception: String = "",
        stacktrace: String = "",
        endpoint: String = "",
        httpStatus: Int? = null,
        durationMs: Long? = null,
        thresholdMs: Long? = null,
        attempt: Int? = null,
        metadata: Map<String, Any> = emptyMap(),
        sourceComponent: String = ""
    ) {
        // Dedup — preskoči ako je nedavno isti error
        if (isDuplicate(category, operation)) {
            // A skipped report is only logged at debug level and is not counted or sent later.
            Log.d(TAG, "DEDUP SKIP ${category.name} — $operation")
            return
        }

        // Everything after the dedup check runs asynchronously. The caller never learns whether
        // the upload succeeded.
        scope.launch {
            try {
                val payload = JSONObject().apply {
                    put("category", category.name)
                    put("platform", "android")
                    put("severity", severity)
                    put("operation", operation)
                    put("message", message)
                    put("app_version", appVersion)
                    // Optional fields are added only when they are set. For example, authError
                    // adds endpoint and http_status, but no stacktrace or duration_ms.
                    if (sourceComponent.isNotBlank()) put("source_component", sourceComponent)
                    val metaMap = mutableMapOf<String, String>()
                    metaMap["device"] = deviceInfo
                    // Caller metadata values are turned into strings. A caller key "device"
                    // overwrites the device info set on the previous line.
                    metadata.forEach { (k, v) -> v?.let { metaMap[k] = it.toString() } }
                    put("metadata", JSONObject(metaMap))
                    if (exception.isNotBlank()) put("exception", exception)
                    if (stacktrace.isNotBlank()) put("stacktrace", stacktrace)
                    if (endpoint.isNotBlank()) put("endpoint", endpoint)
                    if (httpStatus != null) put("http_status", httpStatus)
                    if (durationMs != null) put("duration_ms", durationMs)
                    if (thresholdMs != null) put("threshold_ms", thresholdMs)
                    if (attempt != null) put("attempt", attempt)
                }

                // The same body is posted to each URL in turn.
                val body = payload.toString().toRequestBody("application/json".toMediaType())

                // Probaj VPS i lokalni server redom
                val urls = listOf(COLLECT_URL, COLLECT_URL_LOCAL)
                for (url in urls) {
                    try {
                        val resp = httpClient.newCall(
                            Request.Builder().url(url).post(body).build()
                        ).execute()
                        // The response is closed before its status is read. isSuccessful only
                        // checks the status code, which is already known at this point.
                        resp.close()
                        if (resp.isSuccessful) {
                            Log.d(TAG, "Sent ${category.name} → $url")
                            // The first 2xx response ends the coroutine, so the LAN URL is not
                            // contacted once the VPS accepts the report.
                            return@launch
                        }
                    } catch (_: Exception) {
                        // Pokušaj sledeći URL
                    }
                }
                // Reached when both URLs failed, either by throwing or by returning a non-2xx
                // status. Only a warning log is left, and the report is lost.
                Log.w(TAG, "Nije uspelo slanje ${category.name}: $message")
            } catch (e: Exception) {
                // Fail-silent — collector ne sme crashovati osnovnu aplikaciju
                Log.w(TAG, "ErrorCollector.send() greška: ${e.message}")
            }
        }
    }

    // ── Tipovi ────────────────────────────────────────────────────────────────

    enum class Category {
        /**
         * The names are sent as the "category" string and form part of the dedup key, so renaming
         * a constant changes what the server receives.
         */
        NETWORK_ERROR,
        APPLICATION_EXCEPTION,
        API_SCHEMA_ERROR,
        UNEXPECTED_STATE,
        RETRY_EVENT,
        PERFORMANCE_WARNING,
        AUTH_ERROR,
        EXTERNAL_SERVICE_ERROR
    }
}
