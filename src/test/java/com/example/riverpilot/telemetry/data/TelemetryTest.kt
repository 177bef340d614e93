/*
 * Tests the BMS, sonar and MQTT repositories built by an AppContainer, against an EspDevice
 * started for each test and, where a test needs it, a Moquette broker on a free local port. Stream
 * callbacks put their results into LinkedBlockingQueues. The next extension takes items from a
 * queue until one matches, and fails if nothing arrives for 10 s. The device and broker are
 * stopped after each test, while streams and MQTT clients are cancelled or disconnected inside the
 * tests.
 */
package com.example.riverpilot.telemetry.data

import com.example.riverpilot.data.AppContainer
import io.moquette.broker.Server
import java.net.ServerSocket
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.EspDevice

/** BMS, sonar and MQTT telemetry through the repositories AppContainer builds, against a device stand-in and a real broker. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val container = AppContainer()
    /**
     * Started when the test instance is built. JUnit builds one instance per test, so each test
     * gets its own device, which stop() ends.
     */
    private val device = EspDevice().start()
    /**
     * Set only by startBroker, so stop() skips it in tests that start no broker.
     */
    private var broker: Server? = null

    @After
    fun stop() {
        device.stop()
        broker?.stopServer()
    }

    private fun startBroker(): Int {
        // Port 0 lets the OS pick a free port. The socket is closed by use so the broker can bind
        // that port.
        val port = ServerSocket(0).use { it.localPort }
        broker = Server().apply {
            startServer(Properties().apply {
                setProperty("host", "127.0.0.1"); setProperty("port", "$port")
                // Anonymous access matches the empty user and password the app passes to
                // startMqttStream. With persistence off, the broker keeps no store.
                setProperty("allow_anonymous", "true"); setProperty("persistence_enabled", "false")
            })
        }
        return port
    }

    /** A device on the broker, publishing through the app's own publish helper. */
    private fun device(port: Int, name: String) = MqttClient("tcp://127.0.0.1:$port", name, MemoryPersistence()).apply { connect() }

    /**
     * Items that do not match are dropped. The 10 s limit applies to each poll, so a run of
     * unmatched items can make the total wait longer.
     */
    private fun <T> LinkedBlockingQueue<T>.next(match: (T) -> Boolean): T {
        while (true) {
            val item = poll(10, TimeUnit.SECONDS) ?: throw AssertionError("nothing arrived")
            if (match(item)) return item
        }
    }

    @Test
    fun bmsEventsBecomeValuesAndASwitchCommandReachesTheDevice() {
        // These values are set before the stream starts, so its first events carry 13.2 V and a
        // charging switch that is off.
        device.setSensor("sensor-battery_voltage", 13.2, "V")
        device.setSwitch("switch-charging", false)
        val events = LinkedBlockingQueue<EspHomeEvent>()
        val stream = container.bmsRepository.startBmsStream(device.address, { events.put(it) }, {})
        try {
            // The event value is read with asDouble, and the 0.0 delta demands an exact match.
            assertEquals(13.2, events.next { it.id == "sensor-battery_voltage" }.value!!.asDouble, 0.0)
            // Changing the sensor while the stream runs must produce a second event with the new
            // value.
            device.setSensor("sensor-battery_voltage", 12.9, "V")
            assertEquals(12.9, events.next { it.id == "sensor-battery_voltage" }.value!!.asDouble, 0.0)

            container.bmsRepository.sendSwitchCommand(device.address, "switch-charging", true)
            // The device reports the switch back on the stream, and the device's own switch state
            // is checked as well.
            assertEquals("ON", events.next { it.id == "switch-charging" && it.state == "ON" }.state)
            assertTrue(device.isSwitchOn("switch-charging"))
        } finally {
            // Cancelled in finally so the stream stops even when an assertion fails.
            stream.cancel()
        }
    }

    @Test
    fun sonarDepthOverRestAndOverMqtt() = runBlocking {
        device.depthM = 1.85
        assertEquals(1.85, container.sonarRepository.pollSonarDepth(device.address)!!, 0.0)
        // Nothing listens on port 1 of localhost, and the poll gives null instead of throwing.
        assertEquals(null, container.sonarRepository.pollSonarDepth("127.0.0.1:1"))

        val port = startBroker()
        val topic = "zorya-sonar/sensor/dubina_vode/state"
        val payloads = LinkedBlockingQueue<String>()
        val app = container.mqttRepository.startMqttStream("127.0.0.1", port, "", "", listOf(topic), { _, p -> payloads.put(p) }, {})
        val sonar = device(port, "sonar")
        // publishMqttMessage returns a Boolean, which must be true here.
        assertTrue(container.mqttRepository.publishMqttMessage(sonar, topic, "2.40"))
        // A plain number payload, 2.40, parses to 2.4.
        assertEquals(2.4, container.sonarRepository.parseSonarMqttPayload(payloads.next { true })!!, 0.0)
        container.mqttRepository.publishMqttMessage(sonar, topic, """{"state":"3.1"}""")
        // A JSON payload carrying the depth as a string under state parses as well, giving 3.1.
        assertEquals(3.1, container.sonarRepository.parseSonarMqttPayload(payloads.next { true })!!, 0.0)
        app.disconnect(); sonar.disconnect()
    }

    @Test
    fun mqttTelemetryComesThroughTheBroker() = runBlocking {
        val port = startBroker()
        val events = LinkedBlockingQueue<EspHomeEvent>()
        // The wildcard subscribes to every topic under zorya-core. Any payload for which
        // parseMqttPayload gives null is dropped.
        val app = container.mqttRepository.startMqttStream("127.0.0.1", port, "", "", listOf("zorya-core/#"),
            { topic, payload -> container.mqttRepository.parseMqttPayload(topic, payload)?.let { events.put(it) } }, {})
        val bms = device(port, "bms")
        container.mqttRepository.publishMqttMessage(bms, "zorya-core/sensor/battery_voltage/state", "13.05")
        container.mqttRepository.publishMqttMessage(bms, "zorya-core/binary_sensor/balancing/state", "ON")
        // The event id is the topic with the zorya-core/ prefix and the /state suffix removed, so
        // zorya-core/sensor/battery_voltage/state gives sensor/battery_voltage. This differs from
        // the dashed ids on the device stream.
        assertEquals(13.05, events.next { it.id == "sensor/battery_voltage" }.value!!.asDouble, 0.0)
        assertEquals("ON", events.next { it.id == "binary_sensor/balancing" }.value!!.asString)
        app.disconnect(); bms.disconnect()
    }
}
