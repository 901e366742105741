/*
 * Stores relay settings, off by default, with port 443, TLS verification on and local port 0.
 */
package com.rallezo.app.data.local

data class StoredOpenVpnWsRelayState(
    val enabled: Boolean = false,
    val host: String = "",
    val port: Int = 443,
    val path: String = "/ovpn-ws",
    val sniHost: String = "",
    val wsHost: String = "",
    val verifyTls: Boolean = true,
    val localPort: Int = 0,
)
