/*
 * Reads sonar depth for a host taken from bmsRepository.extractHost, either over HTTP from the
 * /sensor/dubina_vode endpoint or from an MQTT payload string. pollSonarDepth uses the injected
 * apiClient and turns every failure into null. testSonarEndpoint uses its own short-timeout client
 * and reports each failure kind as a Pair of success flag and message. parseSonarMqttPayload is
 * synchronous and accepts a bare number or a JSON object.
 */
package com.example.riverpilot.telemetry.data

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

class SonarRepository(
    private val gson: Gson,
    private val apiClient: OkHttpClient,
    private val bmsRepository: BmsRepository
) {
    /**
     * Runs on Dispatchers.IO because execute() blocks. Returns null on a non-2xx status, a missing
     * body, JSON that is not an object, or no usable key.
     */
    suspend fun pollSonarDepth(ip: String): Double? = withContext(Dispatchers.IO) {
        val host = bmsRepository.extractHost(ip)
        try {
            val url = "http://${host}/sensor/dubina_vode"
            // use closes the response on every path, including the early null returns inside the
            // block.
            apiClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w("RiverPilotNetwork", "Sonar HTTP ${resp.code} from $url")
                    return@withContext null
                }

                val body = resp.body?.string() ?: return@withContext null
                Log.d("RiverPilotNetwork", "Sonar raw JSON: $body")
                val json = runCatching { gson.fromJson(body, JsonObject::class.java) }.getOrNull()
                    ?: return@withContext null

                // Prefer "value" (numeric or numeric string), then the alternative depth keys
                val depth = json.get("value")?.let { element ->
                    runCatching { element.asDouble }.getOrElse { element.asString.toDoubleOrNull() }
                } ?: json.get("sensor.dubina_vode")?.asDouble
                  ?: json.get("dubina_vode")?.asDouble

                Log.d("RiverPilotNetwork", "Sonar parsed depth: $depth m from $url")
                // This is null when none of the three keys is present. A key whose value cannot be
                // read as a number throws, and the catch below turns that into null too.
                depth
            }
        } catch (e: Exception) {
            // Any exception, including connection failures and JSON accessor errors, is logged at
            // debug level and becomes null.
            Log.d("RiverPilotNetwork", "Sonar nedostupan [$host]: ${e.javaClass.simpleName}")
            null
        }
    }

    /** Test sonar endpoint - returns success status and a formatted message */
    suspend fun testSonarEndpoint(ip: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val host = bmsRepository.extractHost(ip)
        val url = "http://${host}/sensor/dubina_vode"
        // A fresh client on each test, with 5 s connect and 8 s read timeouts, so the test does
        // not use apiClient's settings.
        val testClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
        // SocketTimeoutException and ConnectException are IOException subclasses, so they must be
        // caught before the general IOException handler.
        try {
            val resp = testClient.newCall(Request.Builder().url(url).build()).execute()
            when {
                // 404 is checked before the generic non-success branch so the message can point at
                // the endpoint path.
                resp.code == 404 -> {
                    resp.close()
                    Pair(false, "Greška: 404 Not Found (Proveri endpoint)")
                }
                !resp.isSuccessful -> {
                    resp.close()
                    Pair(false, "Greška: HTTP ${resp.code}")
                }
                else -> {
                    val body = resp.body?.string()
                    if (body != null) {
                        resp.close()
                        Log.d("RiverPilotNetwork", "Sonar test body [$host]: ${body.take(200)}")
                        val json = runCatching {
                            gson.fromJson(body, JsonObject::class.java)
                        }.getOrNull() ?: return@withContext Pair(false, "Greška: Neispravan JSON format")

                        val value = json.get("value")
                            ?: return@withContext Pair(false, "Greška: Nema 'value' polja u odgovoru")

                        // Accepts a JSON number such as 2.5 or a numeric string such as "2.5". The
                        // number is only logged; success depends only on it parsing.
                        val num = runCatching { value.asDouble }
                            .getOrElse { value.asString.toDoubleOrNull() }
                            ?: return@withContext Pair(false, "Greška: Nema 'value' polja u odgovoru")

                        Log.d("RiverPilotNetwork", "Sonar test OK [$host]: value=$num")
                        Pair(true, "Status: OK")
                    } else {
                        Pair(false, "Greška: Prazan odgovor")
                    }
                }
            }
        } catch (_: SocketTimeoutException) {
            Pair(false, "Greška: Timeout / Uređaj nije dostupan")
        } catch (_: ConnectException) {
            Pair(false, "Greška: Timeout / Uređaj nije dostupan")
        } catch (e: IOException) {
            val msg = e.message ?: ""
            when {
                // Other IOExceptions whose message mentions a timeout or a failed connection get
                // the same unreachable message; any others show the class name and message.
                msg.contains("timeout", ignoreCase = true) ||
                msg.contains("failed to connect", ignoreCase = true) ->
                    Pair(false, "Greška: Timeout / Uređaj nije dostupan")
                else -> Pair(false, "Greška: ${e.javaClass.simpleName} – $msg")
            }
        } catch (e: Exception) {
            Pair(false, "Greška: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Parses a sonar MQTT payload.
     * Accepts a plain numeric payload or JSON with a "value", "state", "dubina" or "depth" field.
     */
    internal fun parseSonarMqttPayload(payload: String): Double? {
        if (payload.isBlank()) return null
        val trimmed = payload.trim()
        // A plain numeric payload such as " 3.4 " is trimmed and returned as 3.4 without JSON
        // parsing.
        trimmed.toDoubleOrNull()?.let { return it }
        return try {
            val json = gson.fromJson(trimmed, JsonObject::class.java)
            json?.let {
                when {
                    // When "value" exists it is used alone, with no fallback to the other keys. A
                    // non-numeric value throws, and the catch returns null.
                    it.has("value") -> it.get("value").asDouble
                    // "state" may arrive as a numeric string
                    else -> it.get("state")?.asString?.trim()?.toDoubleOrNull()
                        ?: it.get("dubina")?.asDouble
                        ?: it.get("depth")?.asDouble
                }
            }
        } catch (e: Exception) {
            Log.w("RiverPilotNetwork", "Sonar MQTT parse error: ${e.message}")
            null
        }
    }
}
