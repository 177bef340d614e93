package com.example.riverpilot.telemetry.data

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

private const val TAG = "RiverPilotNetwork"

/**
 * MQTT broker data source for GPS and ESPHome telemetry.
 *
 * Connects to an MQTT broker via Eclipse Paho over raw TCP. Subscribes to one
 * or more topics and forwards each incoming message to [onMessage] as a
 * (topic, payload) pair. Payload parsing is the caller's responsibility.
 *
 * Also exposes a connection-test probe and a publish helper.
 */
class MqttRepository(private val gson: Gson) {

    /**
     * Opens a connected MQTT client subscribed to [topics]. Caller owns the
     * returned [MqttClient] and must call `disconnect()` to tear it down.
     * Every message arriving on any [topics] entry is forwarded to [onMessage]
     * as a `(topic, payload)` pair.
     * Throws if the initial connect fails so the caller can surface the error.
     */
    suspend fun startMqttStream(
        host: String,
        port: Int,
        username: String,
        password: String,
        topics: List<String>,
        onMessage: (topic: String, payload: String) -> Unit,
        onError: (String) -> Unit,
    ): MqttClient = withContext(Dispatchers.IO) {
        // An empty topic list fails here, before any client is created.
        require(topics.isNotEmpty()) { "At least one MQTT topic is required" }
        val brokerUrl = "tcp://$host:$port"
        // The ID is time-based; two clients started in the same millisecond would share an ID, and
        // MQTT brokers drop the older session.
        val clientId = "riverpilot-${System.currentTimeMillis()}"
        val client = MqttClient(brokerUrl, clientId, MemoryPersistence())

        val options = MqttConnectOptions()
        // A blank username connects anonymously, and the password is then ignored.
        if (username.isNotBlank()) {
            options.userName = username
            options.password = password.toCharArray()
        }
        // With no automatic reconnect, a drop ends the stream for good and onError is the only
        // signal, so the caller must open a new client.
        options.isAutomaticReconnect = false
        options.isCleanSession = true
        options.connectionTimeout = 10
        options.keepAliveInterval = 60

        client.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {
                Log.w(TAG, "MQTT connection lost: ${cause?.message}")
                onError(cause?.message ?: "MQTT connection lost")
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                val payload = message.toString()
                Log.d(TAG, "MQTT ← $topic  [$payload]")
                onMessage(topic, payload)
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })

        Log.d(TAG, "MQTT connecting → $brokerUrl  topics=$topics")
        try {
            client.connect(options)
        } catch (e: Exception) {
            // The caller never receives this client when connect fails, so it is closed here
            // before rethrowing.
            client.close()
            throw e
        }

        // Subscribe each topic individually and tolerate per-topic failures:
        // a failed subscribe is logged and skipped, and the connection is kept.
        topics.forEach { topic ->
            try {
                // If the connection drops partway through, the remaining topics are skipped
                // without an exception; connectionLost reports the drop.
                if (client.isConnected) client.subscribe(topic, 1)
            } catch (err: Exception) {
                Log.w(TAG, "MQTT subscribe failed for $topic: ${err.message}")
            }
        }
        Log.d(TAG, "MQTT connected and subscribed to ${topics.size} topic(s)")

        client
    }

    /**
     * Probes the broker by connecting, subscribing to [topic], and
     * disconnecting. Never throws — returns `(success, short diagnostic)`.
     */
    suspend fun testMqttConnection(
        host: String,
        port: Int,
        username: String,
        password: String,
        topic: String,
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val brokerUrl = "tcp://$host:$port"
        val clientId = "riverpilot-test-${System.currentTimeMillis()}"
        try {
            val client = MqttClient(brokerUrl, clientId, MemoryPersistence())
            val options = MqttConnectOptions()
            if (username.isNotBlank()) {
                options.userName = username
                options.password = password.toCharArray()
            }
            options.isAutomaticReconnect = false
            options.isCleanSession = true
            options.connectionTimeout = 10
            try {
                client.connect(options)
                client.subscribe(topic, 0)
            } finally {
                // Disconnect runs only while connected, and close always releases the client; any
                // connect or subscribe error still reaches the catches below.
                if (client.isConnected) client.disconnect()
                client.close()
            }
            true to "Status: OK"
        } catch (e: MqttException) {
            val msg = e.message?.take(80) ?: "MQTT greška (${e.reasonCode})"
            Log.w(TAG, "MQTT test failed: $msg")
            false to "Greška: $msg"
        } catch (e: Exception) {
            val msg = e.message?.take(80) ?: e::class.java.simpleName
            Log.w(TAG, "MQTT test unexpected: $msg")
            false to "Greška: $msg"
        }
    }

    /**
     * Normalizes a raw `(topic, payload)` into a [EspHomeEvent]. Topic paths
     * are expected to end in `<component>/<id>/state`, and [payload] is the raw
     * sensor value.
     *
     * - `.../<component>/<id>/state` → `(component/id, value as JsonElement)`,
     *   where the value is a number if the payload parses as one, otherwise
     *   the trimmed payload string.
     */
    internal fun parseMqttPayload(topic: String, payload: String): EspHomeEvent? {
        if (payload.isBlank()) return null
        // Example: "home/boat/sensor/speed/state" yields component "sensor", id "speed" and
        // compoundId "sensor/speed"; "a/b/state" is rejected for having only three segments.
        val segments = topic.split("/")
        // ── Pattern: <prefix>/<component>/<id>/state  (payload = raw value) ─
        // The id is the last-but-one segment.
        if (segments.size >= 4 && segments.last() == "state") {
            val id = segments[segments.size - 2]
            val component = segments[segments.size - 3]
            if (id.isBlank()) return null
            val compoundId = "$component/$id"
            // Parse value as number or string
            val number = payload.trim().toDoubleOrNull()
            // "12.5" becomes a numeric 12.5, "3" becomes 3.0, and "ON" stays the string "ON".
            val jsonValue: JsonElement = if (number != null) {
                JsonPrimitive(number)
            } else {
                JsonPrimitive(payload.trim())
            }
            // nameId stays null, and state keeps the trimmed text even when value is numeric.
            return EspHomeEvent(id = compoundId, value = jsonValue, state = payload.trim())
        }

        return null
    }

    /**
     * Publishes [payload] on [topic] to the broker with QoS 1, reusing the
     * caller's connected [client]. Returns `true` on success. Never throws.
     */
    suspend fun publishMqttMessage(
        client: MqttClient,
        topic: String,
        payload: String,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "MQTT publish → $topic  [$payload]  connected=${client.isConnected}")
            val message = MqttMessage(payload.toByteArray(Charsets.UTF_8))
            // QoS 1 is at-least-once, so a subscriber may see duplicates; with retain off, later
            // subscribers never get this message.
            message.qos = 1
            message.isRetained = false
            client.publish(topic, message)
            Log.d(TAG, "MQTT publish OK → $topic")
            true
        } catch (e: MqttException) {
            Log.w(TAG, "MQTT publish failed (reason=${e.reasonCode}): ${e.message}")
            false
        } catch (e: Exception) {
            Log.w(TAG, "MQTT publish failed (unexpected): ${e.message}")
            false
        }
    }
}
