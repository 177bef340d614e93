package com.example.riverpilot.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Menadžer Wi-Fi mreže vozila (ESP).
 *
 * `WifiNetworkSpecifier` traži od Androida konekciju na TAČNO određenu mrežu
 * po SSID-u. Kad je mreža dostupna, lokalni socket-i (Sonar/BMS) se vezuju
 * za nju preko `boundFactory`. Na Android verzijama ispod 29 stanje je
 * `unsupported`.
 */
class EspNetworkManager(
    context: Context,
    private val boundFactory: BoundSocketFactory
) {
    private val appCtx = context.applicationContext
    private val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager = appCtx.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Držimo uključen Wi-Fi radio DOK smo na ESP mreži u vozilu; lock se pušta
     * kad mreža nestane ili u release().
     */
    private fun acquireWifiLock() {
        // Already-held lock is reused; onAvailable can fire again after onLost.
        if (wifiLock?.isHeld == true) return
        val lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RiverPilot:esp-ap")
        // Not reference-counted, so one release() frees it however many acquire calls ran.
        lock.setReferenceCounted(false)
        runCatching { lock.acquire() }
        wifiLock = lock
    }

    private fun releaseWifiLock() {
        runCatching { if (wifiLock?.isHeld == true) wifiLock?.release() }
        wifiLock = null
    }

    private val _state = MutableStateFlow("idle")
    val state: StateFlow<String> = _state.asStateFlow()

    @Volatile
    var connectedSsid: String? = null
        private set

    @Volatile
    private var requestedSsid: String? = null

    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * Traži konekciju na mrežu po SSID-u.
     * passphrase može biti null ili prazno za otvorenu mrežu.
     */
    fun connect(ssid: String, passphrase: String? = null) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            _state.value = "unsupported"
            return
        }
        if (ssid.isBlank()) { _state.value = "idle"; return }
        // Repeat calls for the same SSID while connecting or connected are ignored, so the request
        // is not torn down and recreated.
        if (requestedSsid == ssid && (_state.value == "connected" || _state.value == "connecting")) return
        // Drops any earlier callback, lock and bound network before registering a new request.
        release()
        requestedSsid = ssid

        val specifierBuilder = WifiNetworkSpecifier.Builder().setSsid(ssid)
        // Blank or null passphrase leaves the specifier open; otherwise WPA2 is assumed.
        if (!passphrase.isNullOrBlank()) specifierBuilder.setWpa2Passphrase(passphrase)
        val specifier = specifierBuilder.build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()

        // Set before registering so a fast onAvailable can overwrite it with "connected".
        _state.value = "connecting"
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Lokalne socket-e (Sonar/BMS) vezujemo za OVU mrežu.
                boundFactory.network = network
                connectedSsid = ssid
                _state.value = "connected"
                // Drži Wi-Fi radio budnim dok smo na ovoj mreži (vidi acquireWifiLock).
                acquireWifiLock()
                Log.d("RiverPilotNetwork", "ESP WiFi local-only povezan: $ssid")
            }

            override fun onLost(network: Network) {
                // Odveži lokalni socket-factory; request ostaje registrovan,
                // pa se stanje vraća na "connecting".
                if (boundFactory.network == network) boundFactory.network = null
                releaseWifiLock() // puštaj radio: ova mreža je svakako nestala
                // The callback null check skips the downgrade after release(); only "connected"
                // drops to "connecting", so "failed" stays.
                if (callback != null && _state.value == "connected") _state.value = "connecting"
                Log.w("RiverPilotNetwork", "ESP WiFi izgubljen (pokusavam ponovo): $ssid")
            }

            override fun onUnavailable() {
                _state.value = "failed"
                releaseWifiLock() // ne zadrzavaj radio ako vozac nije na mrezi
                // Clearing requestedSsid lets a later connect() with the same SSID retry.
                requestedSsid = null
                Log.w("RiverPilotNetwork", "ESP WiFi nedostupan/odbijen: $ssid")
            }
        }
        callback = cb
        // If registration throws, the state becomes "failed" but callback still holds cb;
        // release() unregisters it inside runCatching.
        runCatching { cm.requestNetwork(request, cb) }.onFailure { e ->
            _state.value = "failed"
            releaseWifiLock()
            Log.e("RiverPilotNetwork", "requestNetwork greška: ${e.message}")
        }
    }

    /** Sve socket-e opet na DEFAULT mrežu i oslobodi ESP network request. */
    fun release() {
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        releaseWifiLock() // lock samo dok smo na ESP mrezi -> ovde se pusta
        boundFactory.network = null
        connectedSsid = null
        requestedSsid = null
        // "unsupported" is sticky across release, since that SDK check never changes at runtime.
        if (_state.value != "unsupported") _state.value = "idle"
    }
}
