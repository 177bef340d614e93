package com.example.riverpilot.data

import android.net.Network
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Makes every new socket on [network] while one is set (the vessel's ESP Wi-Fi, set by
 * EspNetworkManager), so BMS and sonar traffic goes there while the phone keeps mobile data for
 * the rest; with no network set, sockets use the default network.
 */
class BoundSocketFactory : SocketFactory() {
    /**
     * Volatile so a network set or cleared on one thread is seen by sockets created on another.
     */
    @Volatile
    var network: Network? = null

    /**
     * Read once per call, so each socket keeps the network current at creation; later changes
     * leave existing sockets alone.
     */
    private fun factory(): SocketFactory = network?.socketFactory ?: getDefault()

    override fun createSocket(): Socket = factory().createSocket()

    override fun createSocket(host: String, port: Int): Socket = factory().createSocket(host, port)

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        factory().createSocket(host, port, localHost, localPort)

    override fun createSocket(host: InetAddress, port: Int): Socket = factory().createSocket(host, port)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        factory().createSocket(address, port, localAddress, localPort)
}
