// Stand-in for the boat's ESP32 devices with ESPHome's web server: the BMS streams its sensors and
// switches as server-sent events on /events and switches a relay on POST /switch/<id>/turn_on or
// /turn_off; the sonar answers its depth on /sensor/dubina_vode. It listens on 127.0.0.1 on a free
// port; tests point the app's ESP and sonar IP settings at [address].
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class EspDevice {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val entities = ConcurrentHashMap<String, JsonObject>()
    private val streams = CopyOnWriteArrayList<LinkedBlockingQueue<JsonObject>>()

    /** host:port of this device, as the app's ESP/sonar IP setting takes it. */
    val address: String get() = "127.0.0.1:${server.address.port}"

    /** Sonar depth in metres. */
    @Volatile var depthM: Double = 0.0

    init {
        server.createContext("/events") { exchange -> stream(exchange) }
        server.createContext("/switch/") { exchange -> exchange.use { switch(it) } }
        server.createContext("/sensor/dubina_vode") { exchange ->
            exchange.use {
                val body = JsonObject().apply {
                    addProperty("id", "sensor-dubina_vode"); addProperty("value", depthM); addProperty("state", "%.2f m".format(depthM))
                }.toString().toByteArray()
                it.sendResponseHeaders(200, body.size.toLong())
                it.responseBody.write(body)
            }
        }
        server.executor = Executors.newCachedThreadPool()
    }

    fun start(): EspDevice = apply { server.start() }

    fun stop() = server.stop(0)

    /** A sensor reading, e.g. ("sensor-battery_voltage", 13.2, "V"), sent to every open stream. */
    fun setSensor(id: String, value: Double, unit: String) =
        publish(id, JsonPrimitive(value), "%.2f %s".format(value, unit).trim())

    fun isSwitchOn(id: String): Boolean = entities[id]?.get("value")?.asBoolean == true

    fun setSwitch(id: String, on: Boolean) = publish(id, JsonPrimitive(on), if (on) "ON" else "OFF")

    private fun publish(id: String, value: JsonPrimitive, state: String) {
        val event = JsonObject().apply {
            addProperty("id", id); add("value", value); addProperty("state", state)
            addProperty("name_id", id.substringAfter('-').replace('_', ' '))
        }
        entities[id] = event
        streams.forEach { it.offer(event) }
    }

    private fun switch(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/switch/").split('/')
        // Only turn_on and turn_off are handled. ESPHome's web server also takes POST
        // /switch/<id>/toggle, which this stub answers with 404.
        val on = when (parts.getOrNull(1)) { "turn_on" -> true; "turn_off" -> false; else -> null }
        if (exchange.requestMethod != "POST" || parts.size != 2 || on == null || !entities.containsKey("switch-${parts[0]}")) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        setSwitch("switch-${parts[0]}", on)
        exchange.sendResponseHeaders(200, -1)
    }

    /** ESPHome's event stream: every entity's state first, then each change, with a ping while idle. */
    private fun stream(exchange: HttpExchange) {
        val queue = LinkedBlockingQueue<JsonObject>(entities.values)
        streams += queue
        try {
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            exchange.sendResponseHeaders(200, 0)
            val out = exchange.responseBody
            out.write("retry: 30000\n\n".toByteArray()); out.flush()
            while (true) {
                val event = queue.poll(1, TimeUnit.SECONDS)
                val text = if (event == null) "event: ping\ndata: {\"ping\":\"ok\"}\n\n" else "event: state\ndata: $event\n\n"
                out.write(text.toByteArray()); out.flush()
            }
        } catch (_: IOException) {
            // the app closed the stream
        } finally {
            streams -= queue
            exchange.close()
        }
    }
}
