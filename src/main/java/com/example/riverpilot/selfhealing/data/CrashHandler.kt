package com.example.riverpilot.selfhealing.data

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.example.riverpilot.BuildConfig
import java.io.PrintWriter
import java.io.StringWriter
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Global exception handler koji AUTOMATSKI snima SVE crash-eve i šalje na web API.
 * Ako slanje ne uspije, sprema u SharedPreferences queue
 * i retry-a pri sljedećem pokretanju appa.
 *
 * Flow:
 *   CRASH → uncaughtException()
 *         → dedup check (ista klasa + prvi app frame < 30min → skip network)
 *         → send to API synchronously
 *         → if send fails → persist to SharedPreferences queue
 *
 *   NON-CRASH error → logError(tag, msg)
 *         → noise filter + dedup check
 *         → send async
 *         → if fails → persist to SharedPreferences queue
 *
 *   PRI POKRETANJU → install()
 *         → drain persisted queue → retry all unsent items
 */
object CrashHandler : Thread.UncaughtExceptionHandler {

    private const val TAG          = "CrashHandler"
    private const val CRASH_URL    = "https://crash-reports.example/api/crash-logs"
    private const val PREFS_NAME   = "crash_queue"
    private const val QUEUE_KEY    = "queued_crashes"
    private const val MAX_QUEUE    = 20        // keep latest 20 items only
    private const val DEDUP_MS     = 30 * 60 * 1000L  // 30 minutes

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val scope = CoroutineScope(Dispatchers.IO)

    // Dedup: "ExClass|topFrame" → lastSentTimestamp (ms)
    private val dedupCache = ConcurrentHashMap<String, Long>()

    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private var appContext: Context? = null

    /** Instaliraj global crash handler + queue drainer. Pozovi u Application.onCreate(). */
    fun install(app: Application) {
        appContext = app.applicationContext
        // Installed once: a second call (a recreated activity) would save this handler as its own
        // delegate.
        if (Thread.getDefaultUncaughtExceptionHandler() === this) return
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
        // Drain any queued errors from previous sessions
        scope.launch { drainQueue() }
        Log.i(TAG, "CrashHandler instaliran (Build #363)")
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            // ── Dedup check ─────────────────────────────────────────
            if (!isDuplicate(throwable)) {
                // Crashes without a message use the simple class name as the message.
                val payload = buildPayload("CRASH", "UncaughtException",
                    throwable.message ?: throwable.javaClass.simpleName, throwable, thread)
                // Try synchronous send; queue on failure
                // The send runs on an IO thread while this one waits, as the main thread may not
                // use the network.
                val ok = runBlocking(Dispatchers.IO) { sendSync(payload) }
                if (!ok) enqueue(payload)
                Log.e(TAG, "CRASH snimljen: ${throwable.javaClass.simpleName}: ${throwable.message}")
            } else {
                Log.d(TAG, "DEDUP SKIP crash: ${throwable.javaClass.simpleName}")
            }
        } catch (_: Exception) { /* ne smije crashati u crash handleru */ }
        // Delegiraj prethodnom defaultnom handleru
        defaultHandler?.uncaughtException(thread, throwable)
    }

    /**
     * Filter poznatog šuma — cancel i network iznimke koje se ne šalju na backend.
     */
    private fun isExpectedNoise(tag: String, message: String, throwable: Throwable?): Boolean {
        if (throwable is CancellationException) return true
        // Coroutine cancellations often reach this point only as message text, so the text is
        // matched as well as the type.
        if (message.contains("StandaloneCoroutine", ignoreCase = true)) return true
        if (message.contains("was cancelled", ignoreCase = true)) return true
        // Connect failure se ne reportira
        if (throwable is ConnectException) return true
        if (throwable is UnknownHostException) return true
        // Redundant with the tag check below, which treats these tags as noise for any error.
        if (throwable is SocketTimeoutException &&
            (tag == "pollSonarDepth" || tag == "syncVesselState")) return true
        // Poznati OFFLINE/RETRY tagovi — failure je očekivan
        if (tag == "pollSonarDepth" || tag == "syncVesselState") return true
        // UnknownHostException završi u message-u kao string
        if (message.contains("Unable to resolve host", ignoreCase = true)) return true
        if (message.contains("Failed to connect", ignoreCase = true)) return true
        if (message.contains("svi endpointi nedostupni", ignoreCase = true)) return true
        return false
    }

    /** Log non-crash error (npr. catch blokovi). */
    fun logError(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(TAG, "ERROR [$tag]: $message", throwable)
        // Noise is still written to logcat above; it is only kept off the network.
        if (isExpectedNoise(tag, message, throwable)) {
            Log.d(TAG, "SKIP (expected noise): $tag — $message")
            return
        }
        // Dedup check first
        if (isDuplicate(throwable)) {
            Log.d(TAG, "DEDUP SKIP error: $tag — $message")
            return
        }
        // The payload is built on the IO coroutine, so threadName records the IO worker thread,
        // not the caller's thread.
        scope.launch {
            val payload = buildPayload("ERROR", tag, message, throwable, null)
            val ok = send(payload)
            if (!ok) enqueue(payload)
        }
    }

    /** Log upozorenje (non-critical). */
    fun logWarning(tag: String, message: String) {
        Log.w(TAG, "WARNING [$tag]: $message")
        // Warnings are not sent to the backend
    }

    // ── Dedup ─────────────────────────────────────────────────────────────────

    /** Returns true if this exception+stack was already sent within DEDUP_MS window.
     *  Also registers the key if not a duplicate (so next occurrence is caught). */
    private fun isDuplicate(throwable: Throwable?): Boolean {
        // With no throwable there is no fingerprint, so messages logged without one always go
        // through.
        if (throwable == null) return false
        val exClass  = throwable.javaClass.name
        // Take only 1st app-frame as fingerprint
        val topFrame = throwable.stackTrace
            .firstOrNull { it.className.startsWith("com.example.riverpilot") }
            ?.toString() ?: ""
        val key      = "$exClass|$topFrame"
        val now      = System.currentTimeMillis()
        val last     = dedupCache[key]
        // The key is stored only when not a duplicate, so the 30-minute window counts from the
        // last send, not the last occurrence. Checking and storing are separate steps, so two
        // threads with the same key at the same moment can both pass.
        if (last != null && now - last < DEDUP_MS) return true
        dedupCache[key] = now
        return false
    }

    // ── Payload builder ──────────────────────────────────────────────────────

    private fun buildPayload(
        severity: String,
        tag: String,
        message: String,
        throwable: Throwable?,
        thread: Thread?
    ): JSONObject {
        val sw = StringWriter()
        throwable?.printStackTrace(PrintWriter(sw))
        // Without a throwable the trace is empty, so a one-line summary takes its place to keep
        // the field filled.
        val stackTrace = sw.toString().ifBlank { "$severity [$tag]: $message" }

        // Get RAM info
        val ctx = appContext
        var totalRamMb = 0L
        try {
            val am  = ctx?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val mi  = ActivityManager.MemoryInfo()
            am?.getMemoryInfo(mi)
            // If the service lookup fails, mi stays at its defaults and totalMem gives 0. Example:
            // 8 589 934 592 bytes / 1024 / 1024 = 8192 MB.
            totalRamMb = mi.totalMem / 1024 / 1024
        } catch (_: Exception) { }

        return JSONObject().apply {
            put("severity",             severity)
            put("tag",                  tag)
            put("stackTrace",           stackTrace)
            // Errors without a throwable use "SEVERITY/tag" instead, for example
            // "ERROR/syncVesselState".
            put("exceptionClassName",   throwable?.javaClass?.name ?: "$severity/$tag")
            put("exceptionMessage",     message)
            put("buildNumber",          BuildConfig.BUILD_NUMBER)
            put("appVersion",           "2.0.0")
            put("deviceModel",          Build.MODEL)
            put("deviceManufacturer",   Build.MANUFACTURER)
            put("androidVersion",       Build.VERSION.RELEASE)
            put("sdkInt",               Build.VERSION.SDK_INT)
            put("ramMb",                totalRamMb)
            put("threadName",           thread?.name ?: Thread.currentThread().name)
        }
    }

    // ── HTTP send ────────────────────────────────────────────────────────────

    /** Async send (coroutine). Returns true if HTTP 2xx received. */
    private suspend fun send(payload: JSONObject): Boolean {
        return try {
            val body = payload.toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url(CRASH_URL)
                .post(body)
                .build()
            val resp = client.newCall(req).execute()
            // Closing the response before reading isSuccessful is fine, since the status does not
            // depend on the body.
            resp.close()
            // Only 2xx counts as sent; any other status or exception returns false, so the caller
            // queues the payload.
            resp.isSuccessful
        } catch (_: Exception) { false }
    }

    /** Synchronous send (used in uncaughtException — crash handler must be blocking). */
    private fun sendSync(payload: JSONObject): Boolean {
        return try {
            val body = payload.toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url(CRASH_URL)
                .post(body)
                .build()
            val resp = client.newCall(req).execute()
            resp.close()
            resp.isSuccessful
        } catch (_: Exception) { false }
    }

    // ── SharedPreferences queue ───────────────────────────────────────────────

    /** Persist failed payload to SharedPreferences queue. Max MAX_QUEUE items kept. */
    @Synchronized
    private fun enqueue(payload: JSONObject) {
        val ctx  = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return
        val raw  = prefs.getString(QUEUE_KEY, "[]") ?: "[]"
        // A corrupt stored value is replaced by an empty array, so the old queue is discarded on
        // the next write.
        val arr  = try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
        arr.put(payload)
        // Trim to last MAX_QUEUE items
        val trimmed = if (arr.length() > MAX_QUEUE) {
            val start = arr.length() - MAX_QUEUE
            JSONArray((start until arr.length()).map { arr.get(it) })
        } else arr
        // commit() writes to disk before returning, as during a crash the process may end right
        // after.
        prefs.edit().putString(QUEUE_KEY, trimmed.toString()).commit()
    }

    /** Called on app start. Tries to send all queued items; removes successfully sent ones. */
    private suspend fun drainQueue() {
        val ctx   = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return
        // The "[]" default means a missing key parses as an empty array and stops at the length
        // check.
        val raw   = prefs.getString(QUEUE_KEY, "[]") ?: return
        // Unlike enqueue, an unparsable stored value is left untouched here rather than reset.
        val arr   = try { JSONArray(raw) } catch (_: Exception) { return }
        if (arr.length() == 0) return
        Log.i(TAG, "Draining ${arr.length()} queued errors...")
        val sent = mutableListOf<Int>()
        // Items are sent one by one on an IO coroutine; an item that is not a JSON object is
        // skipped but stays in the queue, since only sent indexes are removed.
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            if (send(item)) sent.add(i)
        }
        // The stored array is read again under enqueue's lock and only the sent items are taken
        // out of it, so anything enqueued while draining stays.
        if (sent.isNotEmpty()) synchronized(this) {
            // Remove successfully sent items
            val current = try { JSONArray(prefs.getString(QUEUE_KEY, "[]")) } catch (_: Exception) { arr }
            val sentItems = sent.map { arr.get(it).toString() }.toMutableList()
            val remaining = (0 until current.length())
                .map { current.get(it) }
                .filterNot { sentItems.remove(it.toString()) }
            val newArr = JSONArray(remaining)
            prefs.edit().putString(QUEUE_KEY, newArr.toString()).apply()
            Log.i(TAG, "Poslato ${sent.size}/${arr.length()} queued errors")
        }
    }
}
