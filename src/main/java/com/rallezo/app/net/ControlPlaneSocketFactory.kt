/*
 * Supplies sockets for backend traffic. Every overload first builds an unconnected socket through
 * the no-argument createSocket, which binds it to ControlPlaneNetworking's non-VPN network when
 * one exists. The overload then binds the optional local address and connects.
 */
package com.rallezo.app.net

import android.content.Context
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/** Makes sockets bound to the underlying (non-VPN) network, else plain default sockets. */
class ControlPlaneSocketFactory(private val context: Context) : SocketFactory() {
    override fun createSocket(): Socket {
        val socket = Socket()
        // A bindSocket failure is swallowed and the socket keeps the default route, so the
        // connection is still attempted.
        ControlPlaneNetworking.underlyingNetwork(context)?.let { network -> runCatching { network.bindSocket(socket) } }
        return socket
    }

    override fun createSocket(host: String, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        createSocket().apply { bind(InetSocketAddress(localHost, localPort)); connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: InetAddress, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        createSocket().apply { bind(InetSocketAddress(localAddress, localPort)); connect(InetSocketAddress(address, port)) }
}
