package com.example.riverpilot.telemetry.ui

import android.location.Location
import android.util.Log
import com.example.riverpilot.telemetry.data.BmsRepository
import com.example.riverpilot.telemetry.data.EspHomeEvent
import com.example.riverpilot.telemetry.data.MqttRepository
import com.example.riverpilot.telemetry.data.SonarRepository
import com.example.riverpilot.telemetry.data.SonarSource
import com.example.riverpilot.telemetry.data.TelemetrySource
import com.example.riverpilot.telemetry.data.TelemetryState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.sse.EventSource
import org.eclipse.paho.client.mqttv3.MqttClient

/** Sonar REST poll interval. */
private const val SONAR_POLL_MS = 2_000L
/**
 * Time a broker connection being closed has to finish its work in hand (the acknowledgements of
 * messages it has taken) before it sends DISCONNECT.
 */
private const val MQTT_QUIESCE_MS = 1_000L

/**
 * Telemetrija broda: BMS (ESP32 SSE ili MQTT), sonar (REST ili MQTT) i GPS sa ESP-a.
 *
 * ESPHome id-jevi se porede bez prefiksa komponente: "sensor-battery_voltage" (SSE) i
 * "sensor/battery_voltage" (MQTT) daju isto polje.
 */
class TelemetryViewModel(
    private val scope: CoroutineScope,
    private val bmsRepo: BmsRepository,
    private val mqttRepo: MqttRepository,
    private val sonarRepo: SonarRepository,
) {
    /**
     * Written only through update {}, so each change is applied to the latest state and no update
     * is lost.
     */
    private val _state = MutableStateFlow(TelemetryState())
    val state: StateFlow<TelemetryState> = _state.asStateFlow()

    /** ESP32 address of the BMS stream and the relay switches. */
    var espIp: String = ""
    /** Sonar address for the REST poll. */
    var sonarIp: String = ""
    /** Each GPS fix the ESP's GPS link sends. */
    var onGpsFix: ((Location) -> Unit)? = null

    /**
     * Set by updateMqttConfig and read by the next connectMqtt run. A change alone never
     * reconnects.
     */
    private var mqttHost = ""
    private var mqttPort = 1884
    private var mqttUser = ""
    private var mqttPass = ""
    private var mqttTopic = ""
    private var mqttSonarTopic = ""

    private var bmsStream: EventSource? = null
    private var gpsStream: EventSource? = null
    private var mqttClient: MqttClient? = null
    private val mqttLock = Mutex()
    private var sonarJob: Job? = null
    private val gps = mutableMapOf<String, Double>()

    // ── BMS ───────────────────────────────────────────────────────────────────

    /** Starts the BMS stream of [source] anew (the SSE stream, or the broker's telemetry topic). */
    fun applyBatterySource(source: TelemetrySource) {
        // Switching sources clears the connected flag and the error first. The new source's first
        // event marks it connected again.
        _state.update { it.copy(telemetrySource = source, isConnected = false, error = null) }
        bmsStream?.cancel()
        bmsStream = null
        if (source == TelemetrySource.LOCAL_SSE) {
            bmsStream = bmsRepo.startBmsStream(espIp, ::onEvent, ::onError)
        }
        // Always called, even for the SSE source, so leaving the broker source drops the telemetry
        // topic. The connection survives only if the sonar topic still needs it.
        connectMqtt()
    }

    fun sendSwitchCommand(switchId: String, turnOn: Boolean) = bmsRepo.sendSwitchCommand(espIp, switchId, turnOn)

    private fun onError(message: String) {
        Log.w("RiverPilotNetwork", "Telemetry: $message")
        _state.update { it.copy(isConnected = false, error = message) }
    }

    private fun onEvent(event: EspHomeEvent) {
        // The component prefix is dropped in both forms: "sensor-battery_voltage" and
        // "sensor/battery_voltage" both give "battery_voltage". An id without '-' is kept whole
        // before the '/' cut.
        val name = event.id?.substringAfter('-')?.substringAfterLast('/') ?: return
        // An event without a value is ignored, even if it carries state text.
        val value = event.value ?: return
        // Non-numeric values give null, so the numeric fields below keep their last value.
        val number = runCatching { value.asDouble }.getOrNull()
        // Switches come as true/false over SSE and as "ON"/"OFF" over MQTT; both carry the state text.
        val on = event.state.equals("ON", ignoreCase = true) ||
            runCatching { value.asJsonPrimitive.isBoolean && value.asBoolean }.getOrDefault(false)
        // GPS ids never reach the BMS state, so GPS events do not mark the BMS connected or
        // refresh lastUpdate.
        if (name.startsWith("gps_")) {
            if (number != null) onGps(name, number)
            return
        }
        _state.update { s ->
            val next = when {
                name == "battery_voltage" && number != null -> s.copy(voltage = number)
                name == "battery_current" && number != null -> s.copy(current = number)
                name == "state_of_charge" && number != null -> s.copy(percentage = number)
                name == "temperature" && number != null -> s.copy(temperature = number)
                name.startsWith("cell_voltage_") && number != null -> {
                    // Cell ids are 1-based: "cell_voltage_1" is index 0. A suffix that is not a
                    // number leaves the state untouched, including the connected flag.
                    val index = name.removePrefix("cell_voltage_").toIntOrNull()?.minus(1) ?: return@update s
                    val cells = s.cellVoltages.toMutableList()
                    // Missing lower cells are padded with 0.0, so if "cell_voltage_3" arrives
                    // first the list becomes [0.0, 0.0, v].
                    while (cells.size <= index) cells += 0.0
                    s.copy(cellVoltages = cells.also { it[index] = number })
                }
                name == "charging" -> s.copy(chargingEnabled = on)
                name == "discharging" -> s.copy(dischargingEnabled = on)
                name == "balancing" -> s.copy(isBalancing = on)
                name == "wifi_signal" && number != null -> s.copy(wifiSignal = number.toInt())
                name == "charging_cycles" && number != null -> s.copy(cycleCount = number.toInt())
                else -> s
            }
            // Every parsed event counts as a sign of life, even an id matched by no branch.
            next.copy(isConnected = true, error = null, lastUpdate = System.currentTimeMillis())
        }
    }

    // ── GPS link ──────────────────────────────────────────────────────────────

    /** Takes GPS fixes from the ESP at [ip]: gps_latitude, gps_longitude, gps_speed (km/h), gps_course. */
    fun applyGpsLink(ip: String) {
        gpsStream?.cancel()
        // Shares the SSE parser with the BMS. Its errors are only logged, so a GPS link failure
        // never sets the BMS error or connected flag.
        gpsStream = bmsRepo.startBmsStream(ip, ::onEvent) { Log.w("RiverPilotNetwork", "GPS link: $it") }
    }

    /**
     * Speed and course are only stored. A fix is emitted only when a coordinate arrives.
     */
    private fun onGps(name: String, value: Double) {
        gps[name] = value
        // Each new coordinate makes a fix, once both are known.
        if (name != "gps_latitude" && name != "gps_longitude") return
        val lat = gps["gps_latitude"] ?: return
        val lon = gps["gps_longitude"] ?: return
        onGpsFix?.invoke(Location("esp").apply {
            latitude = lat
            longitude = lon
            // Location.speed is in m/s: 18 km/h / 3.6 = 5 m/s. A missing speed or course gives 0.
            speed = ((gps["gps_speed"] ?: 0.0) / 3.6).toFloat()
            bearing = (gps["gps_course"] ?: 0.0).toFloat()
            time = System.currentTimeMillis()
        })
    }

    // ── Sonar ─────────────────────────────────────────────────────────────────

    fun applySonarSource(source: SonarSource) {
        _state.update { it.copy(sonarSource = source) }
        restartSonar()
    }

    fun setSonarEnabled(enabled: Boolean) {
        // Any explicit choice, on or off, answers the start prompt.
        _state.update { it.copy(isSonarEnabled = enabled, showStartSonarPrompt = false) }
        restartSonar()
    }

    /** Asks the captain to start the sonar, unless it runs already. */
    fun promptSonarIfOff() {
        _state.update { if (it.isSonarEnabled) it else it.copy(showStartSonarPrompt = true) }
    }

    fun updateCriticalDepth(depth: Double) {
        // The shallow flag is recomputed against the last depth, so a new threshold takes effect
        // without waiting for a reading.
        _state.update { it.copy(criticalDepthM = depth, isShallowWater = isShallow(it.sonarDepthM, depth)) }
    }

    private fun restartSonar() {
        // The old poll loop is cancelled first, so at most one loop polls at a time.
        sonarJob?.cancel()
        val s = _state.value
        if (s.isSonarEnabled && s.sonarSource == SonarSource.LOCAL_ESP) {
            sonarJob = scope.launch(Dispatchers.IO) {
                while (true) {
                    // A failed poll (null) keeps the last depth. The loop runs every 2 s until
                    // cancelled.
                    sonarRepo.pollSonarDepth(sonarIp)?.let(::applyDepth)
                    delay(SONAR_POLL_MS)
                }
            }
        }
        // The sonar source or enabled flag may add or remove the broker's sonar topic.
        connectMqtt()
    }

    private fun applyDepth(depth: Double) {
        _state.update { it.copy(sonarDepthM = depth, isShallowWater = isShallow(depth, it.criticalDepthM)) }
    }

    /**
     * A depth of 0 or below means no reading and is never shallow.
     */
    private fun isShallow(depth: Double, critical: Double) = depth > 0 && depth < critical

    // ── MQTT ──────────────────────────────────────────────────────────────────

    /** Takes the broker settings for the next [connectMqtt]; it does not reconnect. */
    fun updateMqttConfig(host: String, port: Int, user: String, pass: String, topic: String, sonarTopic: String) {
        mqttHost = host
        mqttPort = port
        mqttUser = user
        mqttPass = pass
        mqttTopic = topic
        mqttSonarTopic = sonarTopic
    }

    /**
     * (Re)connects to the broker with the topics of the sources that use it; with none, only
     * disconnects. Connections are made one at a time, each with the settings of its moment.
     */
    fun connectMqtt() {
        scope.launch(Dispatchers.IO) {
            // Runs are serialised, so two quick calls never build two clients. Each run reads the
            // settings and state current when it gets the lock.
            mqttLock.withLock {
                val s = _state.value
                val topics = listOfNotNull(
                    mqttTopic.takeIf { s.telemetrySource == TelemetrySource.MQTT_BROKER },
                    mqttSonarTopic.takeIf { s.isSonarEnabled && s.sonarSource == SonarSource.MQTT_BROKER },
                ).filter { it.isNotBlank() }
                // The old connection is replaced. It acknowledges what it has taken before it says
                // DISCONNECT: an acknowledgement after it breaks the protocol, and a broker may fail on it.
                runCatching { mqttClient?.disconnectForcibly(MQTT_QUIESCE_MS, 1_000) }
                // Cleared before the new attempt, so a failed connect leaves no stale client.
                mqttClient = null
                // With no topic needed, or no host, the run ends after disconnecting.
                if (topics.isEmpty() || mqttHost.isBlank()) return@withLock
                mqttClient = try {
                    mqttRepo.startMqttStream(mqttHost, mqttPort, mqttUser, mqttPass, topics, ::onMqttMessage, ::onError)
                } catch (e: Exception) {
                    // A failed connect shows in the state as an error; the message "MQTT" is used
                    // when the exception has none.
                    onError(e.message ?: "MQTT")
                    null
                }
            }
        }
    }

    /** Ends every stream and the broker connection. */
    fun close() {
        bmsStream?.cancel()
        gpsStream?.cancel()
        runCatching { mqttClient?.disconnectForcibly(MQTT_QUIESCE_MS, 1_000) }
    }

    private fun onMqttMessage(topic: String, payload: String) {
        // Compared by exact text. Only the sonar topic goes to the sonar parser; every other topic
        // goes to the ESPHome parser.
        if (topic == mqttSonarTopic) {
            sonarRepo.parseSonarMqttPayload(payload)?.let(::applyDepth)
        } else {
            mqttRepo.parseMqttPayload(topic, payload)?.let(::onEvent)
        }
    }
}
