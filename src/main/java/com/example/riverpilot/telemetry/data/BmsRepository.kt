/*
 * Connects to a device over HTTP to stream, test and control it: startBmsStream keeps a live
 * server-sent-events stream open and hands each parsed JSON event to a callback.
 * testDeviceConnection opens the same /events URL once, reads lines until it sees a JSON object
 * with ESPHome fields or 15 s pass, and returns a pass/fail pair with a user message.
 * sendSwitchCommand posts a turn_on or turn_off request without waiting. All three build their URL
 * through extractHost, so the same input string always resolves to the same host.
 */
package com.example.riverpilot.telemetry.data

import android.util.Base64

import com.example.riverpilot.selfhealing.data.CrashHandler
import com.example.riverpilot.selfhealing.data.DeviceLogger
import com.google.gson.Gson

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * The injected gson parses every payload, and client carries both the SSE stream and switch
 * commands; the connection test builds its own client instead.
 */
class BmsRepository(
    private val gson: Gson,
    private val client: OkHttpClient,
    private val apiClient: OkHttpClient
) {

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Strip scheme and trailing path.
     * "http://192.168.1.151/" → "192.168.1.151"
     * "10.0.0.5"             → "10.0.0.5"
     */
    internal fun extractHost(input: String): String {
        val trimmed = input
            .trim()
            .replace("http://", "")
            .replace("https://", "")
            .split("/")[0]
        // Blank input, whitespace, or input starting with "/" (for example "/events", whose first
        // split part is "") all fall back to the fixed host.
        return trimmed.ifBlank { "192.168.1.151" }
    }

    /**
     * The path is appended as-is, so callers must pass it with a leading "/".
     */
    private fun buildStreamUrl(ip: String, path: String): String =
        "http://${extractHost(ip)}$path"

    // ── SSE stream ────────────────────────────────────────────────────────────

    fun startBmsStream(
        ip: String,
        onEvent: (EspHomeEvent) -> Unit,
        onError: (String) -> Unit
    ): EventSource {
        val url = buildStreamUrl(ip, "/events")
        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .build()

        // The returned EventSource belongs to the caller, who must cancel it to stop the stream;
        // the listener callbacks run on OkHttp's threads, not the caller's.
        return EventSources.createFactory(client).newEventSource(
            request,
            object : EventSourceListener() {
                override fun onOpen(eventSource: EventSource, response: Response) {
                    android.util.Log.d("RiverPilotNetwork", "BMS SSE connected: ${response.request.url}")
                }

                override fun onEvent(
                    eventSource: EventSource,
                    id: String?,
                    type: String?,
                    data: String
                ) {
                    android.util.Log.d("RiverPilotBMS", "Raw line received: $data")
                    // The SSE parser has already removed the "data:" prefix, so a leading ":" here
                    // is treated as a comment or heartbeat and dropped before any parsing.
                    val clean = data.trim()
                    if (clean.isBlank() || clean.startsWith(":")) return
                    try {
                        val event = gson.fromJson(clean, EspHomeEvent::class.java)
                        // Guard: Gson can return null or unfilled fields if JSON doesn't match
                        // (e.g. falls through without throwing). Require at least an id field.
                        if (event != null && !event.id.isNullOrBlank()) {
                            android.util.Log.d("RiverPilotNetwork", "BMS parsed: id=${event.id}, value=${event.value}")
                            onEvent(event)
                        } else {
                            android.util.Log.w("RiverPilotBMS", "SSE event has null/blank id — skipping: $clean")
                        }
                    } catch (npe: NullPointerException) {
                        android.util.Log.e("RiverPilotBMS", "NPE parsing SSE event: ${npe.message}", npe)
                        DeviceLogger.e("RiverPilotBMS", "NPE parsing SSE: ${npe.message}", npe)
                        CrashHandler.logWarning("BMS_SSE_NPE", "NPE parsing SSE: ${npe.message}")
                    } catch (e: Exception) {
                        android.util.Log.e("RiverPilotNetwork", "BMS JSON parse error: ${e.javaClass.simpleName}: ${e.message}")
                        DeviceLogger.e("RiverPilotNetwork", "BMS JSON parse error: ${e.javaClass.simpleName}: ${e.message}")
                        CrashHandler.logWarning("BMS_SSE_Parse", "JSON parse error: ${e.javaClass.simpleName}: ${e.message}")
                    }
                }

                // A normal close from the server is also reported through onError, so the caller
                // sees both closing and failure as the stream ending.
                override fun onClosed(eventSource: EventSource) {
                    onError("BMS stream closed")
                }

                override fun onFailure(
                    eventSource: EventSource,
                    t: Throwable?,
                    response: Response?
                ) {
                    // A failure such as a non-2xx response can arrive with a null throwable, which
                    // leads to the generic text.
                    onError(t?.message ?: "BMS SSE Fail")
                }
            }
        )
    }

    // ── Test connection ───────────────────────────────────────────────────────

    /**
     * Test the BMS SSE stream connection.
     *
     * Connects to /events and waits up to 15 seconds for either:
     *   - An actual ESPHome JSON object (has "id", "value" or "state" field) → Pair(true, "Status: OK")
     *   - Connection refused / timeout / non-2xx HTTP                     → Pair(false, "Greška: ...")
     *
     * SSE heartbeat lines (":" prefix) and `data: {\"ping\":\"ok\"}` heartbeats are skipped;
     * they must NOT count as a successful test.
     */
    suspend fun testDeviceConnection(ip: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val host     = extractHost(ip)
        val url      = buildStreamUrl(ip, "/events")

        android.util.Log.d("RiverPilotNetwork", "BMS test → raw='$ip'  host='$host'  url='$url'")

        // A separate client is built for the test so its timeouts do not affect the shared
        // clients.
        // Its read timeout is the test's 15 s, so a device that sends no lines cannot hold a read
        // past it.
        val testStreamClient = OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .build()

        val call = testStreamClient.newCall(request)

        // The flag is declared outside the try so every catch block can still return success if
        // valid data was already seen.
        var gotValidData = false

        return@withContext try {
            val response = call.execute()
            android.util.Log.d("RiverPilotNetwork", "BMS test HTTP ${response.code} from $url")

            // The connection is cancelled before returning, so a rejected request leaves no open
            // stream behind.
            if (!response.isSuccessful) {
                call.cancel()
                return@withContext Pair(false, "Greška: HTTP ${response.code}")
            }

            val body   = response.body ?: run {
                call.cancel()
                return@withContext Pair(false, "Greška: Prazan HTTP odgovor")
            }
            val source = body.source() ?: run {
                call.cancel()
                return@withContext Pair(false, "Greška: Prazan HTTP odgovor")
            }

            // The 15 s window starts only after the response headers arrive; the connect phase is
            // bounded separately by the client's 10 s connect timeout.
            val deadline = System.currentTimeMillis() + 15000L

            var rawLineCount = 0
            // The deadline is checked only between lines, so a read that blocks with no data can
            // wait past 15 seconds until a line arrives or the call is cancelled.
            // A read that gets nothing for 15 s times out, which ends the loop too.
            while (System.currentTimeMillis() < deadline) {
                // End of stream gives null, and any read exception is also turned into null, so
                // read errors, including a read timeout, leave the loop here and go on to the
                // result choice below instead of the catch blocks.
                val line = try { source.readUtf8Line() } catch (_: Exception) { null } ?: break

                // Log up to first 10 raw lines so protocol failures are diagnosable
                if (rawLineCount < 10) {
                    android.util.Log.d("RiverPilotNetwork", "BMS test raw[$rawLineCount]: ${line.take(200)}")
                    rawLineCount++
                }

                val trimmed = line.trim()
                if (trimmed.isEmpty()) continue
                // Skip SSE infrastructure lines
                if (trimmed.startsWith(":") ||
                    trimmed.startsWith("event:") ||
                    trimmed.startsWith("id:") ||
                    trimmed.startsWith("retry:")) continue

                // Extract JSON payload
                val json = when {
                    trimmed.startsWith("data:") -> trimmed.removePrefix("data:").trim()
                    trimmed.startsWith("{")     -> trimmed  // bare JSON line
                    else                        -> continue
                }
                if (json.isBlank()) continue

                // For example, data: {"ping":"ok"} has no id, value or state and is skipped, while
                // data: {"id":"sensor-x","value":3.2} ends the test as a success.
                if (isValidEspHomeJson(json)) {
                    android.util.Log.d("RiverPilotNetwork", "BMS test SUCCESS — valid event: ${json.take(120)}")
                    gotValidData = true
                    break
                }

                android.util.Log.w("RiverPilotNetwork", "BMS test skipped (no ESPHome fields): ${json.take(120)}")
            }

            android.util.Log.d("RiverPilotNetwork", "BMS test cancelling call (gotValidData=$gotValidData)")
            // The call is cancelled on every path out of the loop, so the stream is never left
            // open after the test.
            call.cancel()

            // The checks run in order: success wins, then an expired deadline, and otherwise the
            // stream ended early, either at end of stream or through a read error, before 15 s had
            // passed.
            when {
                gotValidData -> {
                    android.util.Log.d("RiverPilotNetwork", "BMS test result: OK for $host")
                    Pair(true, "Status: OK")
                }
                System.currentTimeMillis() >= deadline -> {
                    android.util.Log.w("RiverPilotNetwork", "BMS test result: deadline expired (15 s), no valid data")
                    Pair(false, "Greška: Nije primljen BMS podatak u roku od 15 sekundi")
                }
                else -> {
                    android.util.Log.w("RiverPilotNetwork", "BMS test result: connection open but no valid ESPHome data received")
                    Pair(false, "Greška: Veza je uspostavljena, ali /local_json_stream nije vratio ESPHome podatke")
                }
            }

        } catch (e: SocketTimeoutException) {
            android.util.Log.w("RiverPilotNetwork", "BMS test: connect timeout for $host")
            if (gotValidData) Pair(true, "Status: OK")
            else Pair(false, "Greška: Timeout — uređaj nije dostupan (${e.message?.take(60)})")

        } catch (e: java.net.ConnectException) {
            android.util.Log.w("RiverPilotNetwork", "BMS test: connect refused/failed for $host — ${e.message}")
            if (gotValidData) Pair(true, "Status: OK")
            else Pair(false, "Greška: Nije moguće uspostaviti vezu sa $host")

        } catch (e: IOException) {
            if (gotValidData) {
                // call.cancel() after success throws IOException("Canceled") — that's expected
                android.util.Log.d("RiverPilotNetwork", "BMS test: IOException after success (expected from cancel) — returning OK")
                return@withContext Pair(true, "Status: OK")
            }
            val msg = e.message ?: ""
            android.util.Log.w("RiverPilotNetwork", "BMS test IOException: $msg")
            // The first substring that matches decides the message; for example, a message
            // containing both "timeout" and "cancel" is reported as a timeout.
            val userMsg = when {
                msg.contains("timeout", ignoreCase = true)         -> "Greška: Timeout — uređaj nije dostupan"
                msg.contains("failed to connect", ignoreCase = true) -> "Greška: Nije moguće uspostaviti vezu sa $host"
                msg.contains("cancel", ignoreCase = true)          -> "Greška: Veza je prekinuta"
                else                                               -> "Greška: Mrežna greška — ${msg.take(100)}"
            }
            Pair(false, userMsg)

        } catch (e: Exception) {
            if (gotValidData) return@withContext Pair(true, "Status: OK")
            android.util.Log.e("RiverPilotNetwork", "BMS test unexpected: ${e.message}", e)
            Pair(false, "Greška: ${e.javaClass.simpleName}: ${e.message?.take(80) ?: "null"}")
        }
    }

    /** Returns true if [json] is a parseable JSON object containing at least one ESPHome field. */
    private fun isValidEspHomeJson(json: String): Boolean {
        if (json.isBlank()) return false
        return try {
            // JSON that is not an object, such as an array or a bare number, makes fromJson throw
            // and yields false; a null result also yields false.
            val obj: com.google.gson.JsonObject = gson.fromJson(json, com.google.gson.JsonObject::class.java)
                ?: return false
            // Accept if it has an id, value, or state field
            val hasId    = obj.has("id")    && !obj.get("id").isJsonNull    && obj.get("id").isJsonPrimitive
            val hasValue = obj.has("value") && !obj.get("value").isJsonNull
            val hasState = obj.has("state") && !obj.get("state").isJsonNull
            hasId || hasValue || hasState
        } catch (_: Exception) { false }
    }

    /**
     * The method returns at once without reporting back; the outcome is only logged from the
     * callback.
     */
    fun sendSwitchCommand(ip: String, switchId: String, turnOn: Boolean) {
        val host     = extractHost(ip)
        val cleanId  = switchId.replace("switch-", "")
        val action   = if (turnOn) "turn_on" else "turn_off"
        val url      = "http://$host/switch/$cleanId/$action"   // single slash

        val request = Request.Builder()
            .url(url)
            .post(Base64.decode("", Base64.DEFAULT).toRequestBody())
            .build()

        // The request is enqueued, so both callbacks run later on OkHttp's threads.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                DeviceLogger.e(Constants.LOG_TAG_RELAY,
                    "Command '$switchId' failed: ${e.message}", e)
            }
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    DeviceLogger.d(Constants.LOG_TAG_RELAY, "Command '$switchId' = $action ✓")
                } else {
                    DeviceLogger.w(Constants.LOG_TAG_RELAY,
                        "Command '$switchId' HTTP ${response.code}")
                    CrashHandler.logWarning("BMS_Switch", "HTTP ${response.code}")
                }
                // Closing the response releases its connection; onFailure has no response, so
                // there is nothing to close there.
                response.close()
            }
        })
    }
}
